package de.daltezo.casacontrolpremiumv2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

/**
 * Activity for adding a device, or editing the one in the "controlItem" extra, with
 * {@link DeviceAddFragment}
 */
public class DeviceAddActivity extends DialogFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		// On recreation the FragmentManager restores the fragment; adding it again would stack a
		// second copy.
		if (savedInstanceState == null) {
			DeviceAddFragment fragment = new DeviceAddFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DeviceAddAdapter and ScheduleItemView start ScheduleAddActivity from this activity with
		// request 102, so the schedule comes back here; DeviceAddFragment is where it is handled.
		if (requestCode == 102) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (fragment != null)
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
