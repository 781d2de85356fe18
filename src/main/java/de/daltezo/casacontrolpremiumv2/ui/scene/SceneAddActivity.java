/*
 * Hosts SceneAddFragment in the activity's content area, after setting the background through
 * ImageUtils before the superclass onCreate runs.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.daltezo.casacontrolpremiumv2.ui.DialogFragmentActivity;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

public class SceneAddActivity extends DialogFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);

		super.onCreate(savedInstanceState);
		
		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			SceneAddFragment fragment = new SceneAddFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
