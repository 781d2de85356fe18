/*
 * Display helpers that return the default display and its width, and convert dp values to pixels
 * using the display metrics of the given resources. The View and Context overloads only fetch the
 * context or resources and delegate.
 */
package de.daltezo.casacontrolpremiumv2.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ServiceUtils {
	public static Display getDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	public static Display getDisplay(View view) {
		return getDisplay(view.getContext());
	}

	public static int getDisplayWidth(Context context) {
		return getDisplay(context).getWidth();
	}

	public static int getDisplayWidth(View view) {
		return getDisplayWidth(view.getContext());
	}

	public static float getPixels(View view, int iDp) {
		return getPixels(view.getResources(), iDp);
	}

	public static float getPixels(Resources resources, int iDp) {
		float dp = iDp;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static int getIntPixels(View view, int iDp) {
		return getIntPixels(view.getResources(), iDp);
	}

	public static int getIntPixels(Context context, int iDp) {
		return getIntPixels(context.getResources(), iDp);
	}

	/**
	 * Rounds half up by adding 0.5 before flooring, e.g. 3 dp at density 1.5 is 4.5 px and becomes
	 * 5.
	 */
	public static int getIntPixels(Resources resources, int iDp) {
		return (int) Math.floor(0.5F + getPixels(resources, iDp));
	}

}
