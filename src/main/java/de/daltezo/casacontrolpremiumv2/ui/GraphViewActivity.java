/*
 * Hosts GraphViewFragment in the content area and locks the screen to landscape. The fragment is
 * added only on a fresh start; when the activity is recreated from saved state, the
 * FragmentManager restores the existing fragment instead.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

/**
 * Activity for viewing a graph
 */
public class GraphViewActivity extends DialogFragmentActivity {

    private GraphViewFragment addFragment;

    /**
     * Create activity with {@link GraphViewFragment}
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        ImageUtils.setBackGround(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Adding the fragment again after a restore would stack a second GraphViewFragment over
        // the restored one.
        if (savedInstanceState == null) {
            addFragment = new GraphViewFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, addFragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling, so the activity closes even when that
        // handling alone would not close it.
        finish();
    }
}
