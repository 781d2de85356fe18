/*
 * Shows the settings layout over the app background.
 */
package de.daltezo.casacontrolpremiumv2.ui.user;

import android.os.Bundle;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ui.BaseActivity;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

/**
 * Setting Activity which define the Layout to the view 
 * 
 */
public class SettingsActivity extends BaseActivity{
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		// A "bundle" extra in the launching intent is passed to super.onCreate instead of the
		// saved instance state.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if(bundle!=null)
			super.onCreate(bundle);
		else
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_view);
	}
	
}
