/*
 * Resolves a drawable by name in the app's own package. A null or empty name gives icon_1, and an
 * unknown name gives 0 from getIdentifier.
 */
package de.daltezo.casacontrolpremiumv2.util;

import android.text.TextUtils;

import de.daltezo.casacontrolpremiumv2.CasaControlApplication;
import de.daltezo.casacontrolpremiumv2.R;

public class ShareUtils {

	public static int getAndroidDrawable(String pDrawableName) {
		return TextUtils.isEmpty(pDrawableName) ? R.drawable.icon_1 : CasaControlApplication.getAppContext()
				.getResources()
				.getIdentifier(pDrawableName, "drawable", CasaControlApplication.getAppContext().getPackageName());
	}

}
