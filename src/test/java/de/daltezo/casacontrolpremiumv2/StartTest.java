package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;

public class StartTest extends JobTestCase {

	@Test
	public void homeActivityOpensOnTheHomePageWithItsTabs() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> activity.getAdapter().getSelected() != null);
		assertEquals(6, activity.getSupportActionBar().getTabCount());
		assertTrue(activity.getAdapter().getSelected() instanceof HomeFragment);
	}

	@Test
	public void addedGatewayIsConfiguredInTheCloud() throws Exception {
		SmartHome smartHome = addGateway("Flat");
		assertNotNull(cloud.getSmartHome(smartHome.getSmartHomeUUID()));
	}
}
