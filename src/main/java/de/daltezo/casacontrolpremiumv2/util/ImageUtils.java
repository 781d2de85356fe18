package de.daltezo.casacontrolpremiumv2.util;

import android.app.Activity;

public class ImageUtils {

	/**
	 * Applies the colour theme saved in the settings (a style id). Call it before the activity's
	 * super.onCreate so that its views are made in that theme.
	 */
	public static void setBackGround(Activity activity) {
		activity.setTheme(PreferenceUtils.getSavedBackGroundId());
	}
}
