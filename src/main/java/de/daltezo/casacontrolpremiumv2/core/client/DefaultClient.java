/*
 * Concrete client that CasaControlModule injects; it adds no behaviour to CasaControlClient, and
 * its configureRequest override only delegates and returns the same request object.
 */
package de.daltezo.casacontrolpremiumv2.core.client;

import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;

import de.daltezo.casacontrolpremiumv2.core.service.UdidProvider;

public class DefaultClient extends CasaControlClient {
	static {
		// Disable keep-alive on API level 8 and lower
		if (Build.VERSION.SDK_INT <= 8)
			HttpRequest.keepAlive(false);
	}

	public DefaultClient(UdidProvider udidProvider) {
		super(udidProvider);
	}

	@Override
	public HttpRequest configureRequest(HttpRequest request) {
		super.configureRequest(request);
		return request;
	}

}
