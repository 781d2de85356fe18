/*
 * Hosts ScheduleAddFragment as the whole content of the activity, and finishes the activity after
 * the default back handling.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

public class ScheduleAddActivity extends DialogFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		// The fragment is added only on a fresh start. After a recreation the fragment manager
		// restores the fragment it already holds, and adding another would stack a second copy.
		if(savedInstanceState == null) {
			ScheduleAddFragment myFragment = new ScheduleAddFragment();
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
