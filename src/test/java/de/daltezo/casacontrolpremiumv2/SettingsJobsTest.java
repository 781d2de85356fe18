package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.SettingsFragment;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

public class SettingsJobsTest extends JobTestCase {

	@Test
	public void addGatewayTypedIntoTheGatewayScreen() throws Exception {
		PreferenceUtils.saveGcmRegId("phone-token");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ExpandableListView settings = openSettings(home);
		row(settings, 0, 0).performClick();
		SmartHomeSettingActivity screen = Robolectric.buildActivity(SmartHomeSettingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ExpandableListView form = list(screen);
		type(row(form, 0, 0), SERIAL);
		type(row(form, 0, 1), gatewayAddress());
		type(row(form, 1, 0), "Flat");
		screen.findViewById(R.id.button1).performClick();
		waitUntil(screen::isFinishing);

		SmartHome stored = dataManager().getSmartHomes().get(0);
		assertEquals("Flat", stored.getName());
		assertTrue(stored.isSelected());
		assertEquals("Flat", cloud.getSmartHome(stored.getSmartHomeUUID()).getName());
		assertTrue(cloud.getSmartHome(stored.getSmartHomeUUID()).getTokens().contains("phone-token"));
	}

	private ExpandableListView openSettings(HomeActivity home) throws Exception {
		home.getSupportActionBar().getTabAt(4).select();
		waitUntil(() -> home.getAdapter().getSettingsFragment() != null
				&& home.getAdapter().getSettingsFragment().getView() != null
				&& list(home.getAdapter().getSettingsFragment().getView()).getExpandableListAdapter() != null);
		return list(home.getAdapter().getSettingsFragment().getView());
	}

	private static ExpandableListView list(View view) {
		return (ExpandableListView) view.findViewById(android.R.id.list);
	}

	private ExpandableListView list(SmartHomeSettingActivity screen) throws Exception {
		waitUntil(() -> list(screen.findViewById(android.R.id.content)).getExpandableListAdapter() != null);
		return list(screen.findViewById(android.R.id.content));
	}

	/** Opens the group as a tap on its header does and gives the shown row of the child. */
	private View row(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static void type(View row, String text) {
		((EditText) row.findViewById(R.id.editText)).setText(text);
	}
}
