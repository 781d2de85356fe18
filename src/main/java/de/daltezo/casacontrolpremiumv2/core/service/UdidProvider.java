package de.daltezo.casacontrolpremiumv2.core.service;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.daltezo.casacontrolpremiumv2.util.ApiUtils;

/**
 * Guice provider to extract the unique device id (UDID) of this particular device
 */
public class UdidProvider implements Provider<String> {

	/**
	 * Each get() call asks ApiUtils.getDeviceID again with the injected context; nothing is cached
	 * here.
	 */
	@Inject
	protected Context context;

	@Override
	public String get() {
		return ApiUtils.getDeviceID(context);
	}
}
