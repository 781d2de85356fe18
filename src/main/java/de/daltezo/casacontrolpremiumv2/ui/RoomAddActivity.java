/*
 * Hosts RoomAddFragment in the content view, with the background set before super.onCreate. The
 * fragment is added only on a fresh start, because after recreation the fragment manager restores
 * it and a second add would duplicate it.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

public class RoomAddActivity extends DialogFragmentActivity {

    protected void onCreate(Bundle savedInstanceState) {
        ImageUtils.setBackGround(this);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            RoomAddFragment roomAddFragment = new RoomAddFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, roomAddFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Finishes the activity explicitly after the default back handling.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
