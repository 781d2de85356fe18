package de.daltezo.casacontrolpremiumv2.ui;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

import java.io.Serializable;

/**
 * Base of the app's fragments. The activities add their fragment without arguments, so the
 * fragments read their extras from the intent of the hosting activity.
 */
public abstract class DialogFragment extends RoboSherlockFragment {

	/**
	 * Is this fragment usable from the UI-thread
	 * 
	 * @return true if usable, false otherwise
	 */
	protected boolean isUsable() {
		return getActivity() != null;
	}

	/**
	 * Get serializable extra from the intent of the hosting activity
	 * 
	 * @param key
	 * @return value or null
	 */
	@SuppressWarnings("unchecked")
	protected <V extends Serializable> V getSerializableExtra(final String key) {
		return (V) getActivity().getIntent().getSerializableExtra(key);
	}

	/**
	 * Get long extra from the intent of the hosting activity
	 * 
	 * @param key
	 * @param defaultValue
	 * @return value, or defaultValue if missing
	 */
	protected long getLongExtra(final String key, final long defaultValue) {
		return getActivity().getIntent().getLongExtra(key, defaultValue);
	}
}
