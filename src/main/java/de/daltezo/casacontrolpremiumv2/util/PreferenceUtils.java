/*
 * Stores and reads the app's settings in one private SharedPreferences file named "code":
 * credentials, a registration id, a sort counter, the selected room, the app password, two theme
 * ids and the gateway id. Every setter opens an editor on that file and hands it to save, and
 * every getter supplies a default for a missing key.
 */
package de.daltezo.casacontrolpremiumv2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;

import de.daltezo.casacontrolpremiumv2.CasaControlApplication;
import de.daltezo.casacontrolpremiumv2.R;

public class PreferenceUtils {
	public static SharedPreferences getCodePreferences() {
		return CasaControlApplication.getAppContext().getSharedPreferences("code", Context.MODE_PRIVATE);
	}

	private static boolean isEditorApplyAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * On API level 9 and up, apply updates memory at once and writes to disk in the background;
	 * older levels use the blocking commit.
	 */
	public static void save(Editor editor) {
		if (isEditorApplyAvailable())
			editor.apply();
		else
			editor.commit();
	}

	public static void saveGcmRegId(String sRegId) {
		SharedPreferences prefs = getCodePreferences();
		Editor edit = prefs.edit();
		edit.putString("regId",sRegId);
		save(edit);
	}

	public static String getGcmRegId() {
		return getCodePreferences().getString("regId", "");
	}

	/**
	 * Joins the stored user name and password as "name:password" and Base64-encodes the result.
	 * With nothing stored this is the encoding of ":", never an empty string.
	 */
	public static String getUsernameAndPassword() {
		SharedPreferences prefs = getCodePreferences();
		String sUserName = prefs.getString("username", "");
		String sPassword = prefs.getString("password", "");
		String cUsernameAndPassword = sUserName + ":" + sPassword;
		return HttpRequest.Base64.encode(cUsernameAndPassword);
	}

	public static void setUserNameAndPassword(String sUsername, String sPassword) {
		Editor edit = getCodePreferences().edit();
		edit.putString("username", sUsername);
		edit.putString("password", sPassword);
		save(edit);
	}

	public static int getSortIndex() {
		SharedPreferences prefs = getCodePreferences();
		return prefs.getInt("sortIndex", 0);
	}

	/**
	 * Reads the counter, adds one and stores it, so the first call after a fresh install stores 1.
	 * The read and the write are two separate steps.
	 */
	public static void updateSortIndex() {
		int sortIndex = getSortIndex();
		int nextSortIndex = sortIndex + 1;

		SharedPreferences prefs = getCodePreferences();
		Editor edit = prefs.edit();
		edit.putInt("sortIndex", nextSortIndex);
		save(edit);
	}

	public static long getSelectedRoomId() {
		SharedPreferences prefs = getCodePreferences();
		return prefs.getLong("roomId", 0);
	}

	public static void setSelectedRoomId(long lId) {
		Editor edit = getCodePreferences().edit();
		edit.putLong("roomId", lId);
		save(edit);

	}

	public static String getAppPassword() {
		return getCodePreferences().getString("appPassword", "");
	}

	public static void setAppPassword(String iPassword) {
		Editor edit = getCodePreferences().edit();
		edit.putString("appPassword", iPassword);
		save(edit);
	}

	/**
	 * The default is a theme style id. backgroundId and savedId are separate keys that both start
	 * from this same default.
	 */
	public static int getBackGroundId() {
		return getCodePreferences().getInt("backgroundId", R.style.Theme_Itorg);
	}

	public static void setBackGroundId(int iID) {
		Editor edit = getCodePreferences().edit();
		edit.putInt("backgroundId", iID);
		save(edit);
	}

	public static int getSavedBackGroundId() {
		return getCodePreferences().getInt("savedId", R.style.Theme_Itorg);
	}

	public static void setSavedBackGroundId(int iID) {
		Editor edit = getCodePreferences().edit();
		edit.putInt("savedId", iID);
		save(edit);
	}

	public static String getGatewayId() {
		return getCodePreferences().getString("gatewayId", "");
	}

	public static void setGatewayId(String iID) {
		Editor edit = getCodePreferences().edit();
		edit.putString("gatewayId", iID);
		save(edit);
	}

}
