/*
 * Shows the screen for adding an interaction by placing an InteractionAddFragment over the
 * activity's content view, then closes the activity when back is pressed.
 */
package de.daltezo.casacontrolpremiumv2.ui.action;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.ui.DialogFragmentActivity;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

public class InteractionAddActivity extends DialogFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		// Only on a fresh start: on recreation the fragment manager restores the saved fragment,
		// and adding another would stack a second copy.
		if (savedInstanceState == null) {
			InteractionAddFragment alterFragment = new InteractionAddFragment();
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(android.R.id.content, alterFragment);
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
