/*
 * Handles Google Cloud Messaging callbacks. Registration stores the device ID in preferences, and
 * unregistration can clear it; CasaControlClient later sends that ID as a device_token header.
 * Each incoming message that names a smart home starts SyncService for that home. Deleted-message
 * and error callbacks show text through CommonUtilities, and deleted messages also raise a status
 * bar notification that opens HomeActivity.
 */
package de.daltezo.casacontrolpremiumv2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.daltezo.casacontrolpremiumv2.domain.Message;
import de.daltezo.casacontrolpremiumv2.schedule.SyncService;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.CommonUtilities;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shadows the base class field of the same name, hence the hiding suppression.
	 */
	@SuppressWarnings("hiding")
	private static final String TAG = "GCMBaseIntentService";

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, Intent intent, String message, long when) {
		int icon = R.drawable.ic_launcher;
		// The time is appended on a new line, so the shown text ends with the Date's default
		// string form.
		message = message + "\n" + new Date(when);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);
		// CLEAR_TOP with SINGLE_TOP brings a running target activity to the front instead of
		// stacking another copy; the action extra lets it tell it was opened from a notification.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("action", "notification");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setContentTitle(title).setContentText(message).setWhen(when).setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed ID 0, so each new notification replaces the previous one rather than adding
		// another.
		notificationManager.notify(0, notification);
	}

	private static int count = 0;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
		// Stored for configureParagonRequest, which sends it as the device_token header whenever
		// it is not empty.
		PreferenceUtils.saveGcmRegId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			// An empty ID makes configureParagonRequest leave out the device_token header.
			PreferenceUtils.saveGcmRegId("");
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		String msg = intent.getStringExtra("message");
		Log.d(TAG, "Received message response:" + msg);

		Message message = null;
		try {
			// The message extra must hold a JSON object; if parsing fails the stack trace is
			// printed, message stays null and no sync starts.
			message = new Message(new JSONObject(msg));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// start a sync for the smart home named in the message
		if (message != null) {
			// Messages without a smart home ID are dropped silently.
			if (!TextUtils.isEmpty(message.getSmarthomeId())) {
				Intent i = new Intent(context, SyncService.class);
				i.putExtra("smartHomeUUID", message.getSmarthomeId());
				context.startService(i);
			}
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
		// notifies user
		generateNotification(context, new Intent(context, HomeActivity.class), message, System.currentTimeMillis());
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.e(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The base class decides from this return value whether to retry.
		return super.onRecoverableError(context, errorId);
	}

}
