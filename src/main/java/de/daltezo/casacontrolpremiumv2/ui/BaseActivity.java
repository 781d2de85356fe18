package de.daltezo.casacontrolpremiumv2.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import java.io.Serializable;

public class BaseActivity extends RoboSherlockFragmentActivity {

	/**
	 * ViewFinder for this activity
	 */
	protected ViewFinder finder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every screen built on this class is locked to portrait, whatever the device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		finder = new ViewFinder(this);
		
	}

	/**
	 * Get serializable extra from {@link Bundle} of {@link #getIntent()}
	 * 
	 * @param key
	 * @return value or null
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	protected <V extends Serializable> V getSerializableExtra(final String key) {
		// Unchecked cast: if V does not match the stored type, the ClassCastException appears at
		// the caller's assignment, not here.
		return (V) getIntent().getSerializableExtra(key);
	}

	/**
	 * Get int extra from {@link Bundle} of {@link #getIntent()}
	 * 
	 * @param key
	 * @return int extra, or -1 if missing
	 */
	protected int getIntExtra(final String key) {
		// A stored -1 cannot be told apart from a missing key.
		return getIntent().getIntExtra(key, -1);
	}

	/**
	 * Get String extra from {@link Bundle} of {@link #getIntent()}
	 * 
	 * @param key
	 * @return String extra
	 */
	protected String getStringExtra(final String key) {
		return getIntent().getStringExtra(key);
	}

	/**
	 * Get String array extra from {@link Bundle} of {@link #getIntent()}
	 * 
	 * @param key
	 * @return String array
	 */
	protected String[] getStringArrayExtra(final String key) {
		return getIntent().getStringArrayExtra(key);
	}

}
