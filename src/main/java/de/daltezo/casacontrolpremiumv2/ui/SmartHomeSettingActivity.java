/*
 * Hosts SmartHomeSettingFragment as the whole content of the activity, and finishes the activity
 * after the default back handling.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

public class SmartHomeSettingActivity extends DialogFragmentActivity {
	 /**
	  * Set only on a fresh start. After a recreation it stays null even though the restored
	  * fragment is shown.
	  */
	 SmartHomeSettingFragment myFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		// Adding the fragment only without saved state avoids stacking a second copy over the one
		// the fragment manager restores.
		if(savedInstanceState == null) {
			myFragment = new SmartHomeSettingFragment();
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
			fragmentTransaction.add(android.R.id.content, myFragment);
	 		fragmentTransaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
