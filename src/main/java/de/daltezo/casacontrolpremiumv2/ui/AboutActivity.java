package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;

/**
 * About screen, opened from the settings: shows the app's name
 */
public class AboutActivity extends DialogFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_view);
		getSupportActionBar().setTitle(R.string.about);
	}
}
