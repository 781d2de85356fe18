/*
 * Guice module that installs the service bindings and builds a DefaultClient from the injected
 * UdidProvider, which ServicesModule turns into a CasaControlService.
 */
package de.daltezo.casacontrolpremiumv2;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import de.daltezo.casacontrolpremiumv2.core.client.DefaultClient;
import de.daltezo.casacontrolpremiumv2.core.service.UdidProvider;

public class CasaControlModule extends AbstractModule {

	@Override
	protected void configure() {
		install(new ServicesModule());
	}

	@Provides
	DefaultClient defaultClient(UdidProvider udidProvider) {
		return new DefaultClient(udidProvider);
	}

}
