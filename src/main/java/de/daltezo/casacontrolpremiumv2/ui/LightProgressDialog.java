package de.daltezo.casacontrolpremiumv2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

/**
 * Indeterminate progress dialog with light theme
 */
public class LightProgressDialog extends ProgressDialog {

	/**
	 * Create progress dialog
	 * 
	 * @param context
	 * @param message
	 *            string resource of the message
	 * @return dialog
	 */
	public static AlertDialog create(final Context context, final int message) {
		return create(context, context.getString(message));
	}

	/**
	 * Create progress dialog
	 * 
	 * @param context
	 * @param message
	 * @return dialog
	 */
	public static AlertDialog create(final Context context,
			final CharSequence message) {
		// The Holo light theme is used from API 14, as in LightAlertDialog.
		ProgressDialog dialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new LightProgressDialog(
				context, AlertDialog.THEME_HOLO_LIGHT) : new LightProgressDialog(
				context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(STYLE_SPINNER);
		return dialog;
	}

	private LightProgressDialog(final Context context, final int theme) {
		super(context, theme);
	}

	private LightProgressDialog(final Context context) {
		super(context);
	}
}
