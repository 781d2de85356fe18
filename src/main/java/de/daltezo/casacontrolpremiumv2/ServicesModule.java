/*
 * Guice module with no explicit bindings; its only provider builds a CasaControlService from the
 * DefaultClient supplied by CasaControlModule.
 */
package de.daltezo.casacontrolpremiumv2;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import de.daltezo.casacontrolpremiumv2.core.client.DefaultClient;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;

public class ServicesModule extends AbstractModule {
  @Override
  protected void configure() {
  }

  @Provides
  CasaControlService casaControlService(DefaultClient defaultClient) {
    return new CasaControlService(defaultClient);
  }
}
