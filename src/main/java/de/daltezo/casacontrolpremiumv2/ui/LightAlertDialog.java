package de.daltezo.casacontrolpremiumv2.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

/**
 * Alert dialog with light theme
 */
public class LightAlertDialog extends AlertDialog {

	/**
	 * Create the appropriate alert dialog that respects the current API level
	 * 
	 * @param context
	 * @return alert dialog
	 */
	public static AlertDialog create(final Context context) {
		// The Holo light theme is used only from API 14; older versions get the default theme
		// constructor.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new LightAlertDialog(
				context, AlertDialog.THEME_HOLO_LIGHT) : new LightAlertDialog(
				context);
	}

	private LightAlertDialog(final Context context, final int theme) {
		super(context, theme);
	}

	private LightAlertDialog(final Context context) {
		super(context);
	}

	/**
	 * Light builder
	 */
	public static class Builder extends AlertDialog.Builder {


		/**
		 * Create the appropriate light alert dialog builder that respects the
		 * current API level
		 * 
		 * @param context
		 * @return builder
		 */
		public static Builder create(final Context context) {
			// Same API 14 split as the dialog: Holo light theme from ICE_CREAM_SANDWICH, default
			// theme below.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new Builder(
					context, AlertDialog.THEME_HOLO_LIGHT) : new Builder(
					context);
		}

		private Builder(final Context context) {
			super(context);
		}

		private Builder(final Context context, final int theme) {
			super(context, theme);
		}
	}
}
