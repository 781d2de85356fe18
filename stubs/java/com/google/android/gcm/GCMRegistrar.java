// Stand-in for GCMRegistrar of Google's GCM client library (com.google.android.gcm), which no
// registry here serves; the GCM service itself can't be had either. Only the members the app calls.
// register() sends nothing, so no id arrives by itself: an id comes only through a registration
// intent handed to the app's GCMBaseIntentService, which keeps it here for getRegistrationId().
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws IllegalStateException when no service of the application receives the push intents.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE);
		intent.setPackage(context.getPackageName());
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			throw new IllegalStateException("No service declared in AndroidManifest.xml for action "
					+ GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE);
		}
	}

	/**
	 * The kept registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * There is no GCM service to ask for an id, so nothing is sent.
	 */
	public static void register(Context context, String... senderIds) {
	}

	/**
	 * Whether the application marked its id as registered on its own server; it never does here.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
