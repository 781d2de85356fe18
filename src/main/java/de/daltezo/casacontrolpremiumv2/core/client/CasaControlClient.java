/*
 * Sets up HTTP requests built with HttpRequest. Callers pass a request through configureRequest
 * for form posts with Basic authorization taken from stored preferences. They pass it through
 * configureParagonRequest for JSON bodies, which carry the GCM device token and a signature header
 * built from the method, host, path and body.
 */
package de.daltezo.casacontrolpremiumv2.core.client;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.github.kevinsawicki.http.HttpRequest;

import de.daltezo.casacontrolpremiumv2.core.service.UdidProvider;
import de.daltezo.casacontrolpremiumv2.util.ApiUtils;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

import java.io.UnsupportedEncodingException;

public abstract class CasaControlClient {

	private static final String PARAGON_HEADER_KEY = "paragon";
	static {
		// Disable keep-alive on API level 8 and lower
		if (Build.VERSION.SDK_INT <= 8)
			HttpRequest.keepAlive(false);
	}

	final UdidProvider udidProvider;
	private String username;
	private String password;

	private String user;

	public CasaControlClient(UdidProvider udidProvider) {
		this.udidProvider = udidProvider;
	}

	public UdidProvider getUdidProvider() {
		return udidProvider;
	}

	public HttpRequest configureRequest(HttpRequest request) {
		request.userAgent("Android");
		request.contentType(HttpRequest.CONTENT_TYPE_FORM, HttpRequest.CHARSET_UTF8);
		request.connectTimeout(Constants.Http.TIMEOUT).readTimeout(Constants.Http.TIMEOUT);
		// The preference value follows "Basic " verbatim; no encoding happens here.
		request.header("Authorization", "Basic " + PreferenceUtils.getUsernameAndPassword());
		return request;
	}

	/**
	 * Method and URL are read from the request's connection, and body must be the exact text to be
	 * sent, since both go into the signature.
	 */
	public HttpRequest configureParagonRequest(HttpRequest request, String body) {
		request.userAgent("Android");
		request.contentType(HttpRequest.CONTENT_TYPE_JSON, HttpRequest.CHARSET_UTF8);
		request.connectTimeout(Constants.Http.TIMEOUT).readTimeout(Constants.Http.TIMEOUT);

		String deviceToken = PreferenceUtils.getGcmRegId();
		if (!TextUtils.isEmpty(deviceToken)) {
			request.header("device_token", deviceToken);
		}

		// The signature is the MD5 of the reversed Base64 form of this request
		// description.
		StringBuilder builder = new StringBuilder();

		// Fields are joined by the two-character text /n and query is always the word null, giving
		// for example POST/nhost: h/npath: /p/nquery: null/ndata: {}; a server must rebuild
		// exactly this string.
		builder.append(request.getConnection().getRequestMethod());
		builder.append("/n");
		builder.append("host:").append(" ").append(request.getConnection().getURL().getHost());
		builder.append("/n");
		builder.append("path:").append(" ").append(request.getConnection().getURL().getPath());
		builder.append("/n");
		builder.append("query:").append(" ").append("null");
		builder.append("/n");
		builder.append("data:").append(" ").append(body);
		byte[] data;
		try {
			data = builder.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			data = builder.toString().getBytes();
		}
		// Base64.DEFAULT wraps long output and ends with a newline, so after reversal that newline
		// comes first.
		String base64String = Base64.encodeToString(data, Base64.DEFAULT);

		String reverse = new StringBuilder(base64String).reverse().toString();
		String xorString = xor(reverse, PARAGON_HEADER_KEY);

		// Since xor returns its input, the MD5 is taken of the reversed Base64 text itself.
		String signature = ApiUtils.md5(xorString);
		request.header("signature", signature);

		return request;
	}

	private boolean isPostOrPut(HttpRequest request) {
		return (request.getConnection().getRequestMethod().equals("POST")
				|| request.getConnection().getRequestMethod().equals("PUT") ? true : false);
	}

	public String xor(String baseString, String key) {
		// returns the input unchanged
		return baseString;
	}

	/**
	 * Returns this so the call can be chained; the username is stored in both username and user.
	 */
	public CasaControlClient setCredentials(String username, String password) {
		this.username = username;
		user = username;
		this.password = password;
		return this;
	}
}
