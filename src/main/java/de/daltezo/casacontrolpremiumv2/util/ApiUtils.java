package de.daltezo.casacontrolpremiumv2.util;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApiUtils {

	/**
	 * Waits the given milliseconds; an interrupt is not reported.
	 */
	public static void sleep(long millis) {
		SystemClock.sleep(millis);
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads each pair of hex digits in the text (other characters such as ':', '{' and '}' only
	 * separate the fields) as one character, e.g. "{:48:69}" gives "Hi".
	 */
	public static String convertHexToString(String hex) {
		StringBuilder builder = new StringBuilder();
		for (String field : hex.split("[^0-9a-fA-F]+")) {
			for (int i = 0; i + 1 < field.length(); i += 2) {
				builder.append((char) Integer.parseInt(field.substring(i, i + 2), 16));
			}
		}
		return builder.toString();
	}

	/**
	 * The text of a gateway page: tags dropped, entities decoded, white space removed, so that
	 * its hex fields "{:xx:xx:...}" stand alone, e.g. "<html><body>{:01:04:11}</body></html>"
	 * gives "{:01:04:11}".
	 */
	public static String convertHtmlToHex(String html) {
		String text = Html.fromHtml(html).toString();
		return text.replaceAll("\\s", "");
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
