/*
 * Shows long-duration toasts from a string or a resource id. The resource overloads do nothing for
 * a null activity, and the exception overload shows only pDefaultRes without reading e.
 */
package de.daltezo.casacontrolpremiumv2.util;

import android.app.Activity;

import com.github.kevinsawicki.wishlist.Toaster;

public class ToastUtils {

	public static void show(Activity activity, String pMsg) {
		Toaster.showLong(activity, pMsg);
	}

	public static void show(Activity activity, int pMsgRes) {
		if (activity != null)
			show(activity, activity.getString(pMsgRes));
	}

	public static void show(Activity activity, Exception e, int pDefaultRes) {
		if (activity != null) {
			show(activity, activity.getString(pDefaultRes));
		}
	}

}
