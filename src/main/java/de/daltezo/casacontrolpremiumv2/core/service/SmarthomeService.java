package de.daltezo.casacontrolpremiumv2.core.service;

import de.daltezo.casacontrolpremiumv2.core.client.CasaControlClient;

/**
 * Base of the services that talk to the cloud through a {@link CasaControlClient}.
 */
public abstract class SmarthomeService {

	protected final CasaControlClient client;

	public SmarthomeService(CasaControlClient client) {
		this.client = client;
	}
}
