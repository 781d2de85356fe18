/*
 * Drives the Settings tab with Robolectric: the list of gateways, the gateway screen
 * (SmartHomeSettingActivity), the colour theme and About. Each gateway test first seeds the cloud
 * server with a home for a serial number and its rooms and devices, then clicks through the
 * screens. It checks the data manager, the cloud server's copy and the commands and requests the
 * gateway server received. typeGateway fills the gateway form and taps Done. row expands a group
 * and returns the row actually on screen, so clicks reach the list's own listeners. The seeding
 * helpers return the values the cloud gives back, from which later paths are built.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.AboutActivity;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.SettingsActivity;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import de.daltezo.casacontrolpremiumv2.widget.dynamicgid.BaseDynamicGridAdapter;
import de.daltezo.casacontrolpremiumv2.widget.dynamicgid.DynamicGridView;
import roboguice.RoboGuice;
import standin.GatewayServer;

/** Jobs 6 to 11: the gateways, the colour theme and About, from the Settings tab. */
public class SettingsJobsTest extends JobTestCase {

	// ---- job tests ---------------------------------------------------------------------------

	@Test
	public void addGatewayTypedIntoTheGatewayScreen() throws Exception {
		// The cloud already knows a home for SERIAL with a room and device, which adding the
		// gateway must sync in.
		seedRoom(homeOf(SERIAL), "Kitchen", "Kettle");
		// The saved token must reach the cloud's token list for the new home.
		PreferenceUtils.saveGcmRegId("phone-token");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Tapping the first gateway row itself, rather than its edit icon, starts the gateway
		// screen for a new gateway.
		row(openSettings(home), 0, 0).performClick();
		SmartHomeSettingActivity screen = typeGateway(shadowOf(home).getNextStartedActivity(), SERIAL,
				gatewayAddress(), "Flat");
		waitUntil(screen::isFinishing);

		SmartHome stored = dataManager().getSmartHomes().get(0);
		assertEquals("Flat", stored.getName());
		assertTrue(stored.isSelected());
		assertTrue(names(dataManager().getRooms(stored)).contains("Kitchen"));
		assertTrue(names(dataManager().getControlItems(stored)).contains("Kettle"));
		standin.CloudServer.Home inCloud = cloud.getSmartHome(stored.getSmartHomeUUID());
		assertEquals("Flat", inCloud.getName());
		assertEquals("LONG" + SERIAL, inCloud.getLongSerialNumber());
		assertTrue(inCloud.getTokens().contains("phone-token"));
	}

	@Test
	public void editGatewayRenamesItAndResyncsItsRooms() throws Exception {
		String uuid = homeOf(SERIAL);
		String attic = seedRoom(uuid, "Attic", "Fan");
		// seedDevice gives deviceId 10 plus the name's length, so Heater gets 16.
		String heater = seedDevice(uuid, attic, "Heater", 0);
		SmartHome flat = addGateway("Flat");
		ControlItem localAttic = room(flat, "Attic");
		localAttic.setSortId(7);
		dataManager().storeRoom(localAttic);
		// code() makes the delete complete; its value is not checked.
		HttpRequest.delete(cloudUrl("smarthome/" + flat.getSmartHomeUUID() + "/room/" + attic + "/device/" + heater)).code();
		String cellar = seedRoom(flat.getSmartHomeUUID(), "Cellar", "Pump");
		String fan = named(dataManager().getControlItems(flat), "Fan").getDeviceUUID();
		// deviceId 13 is the one seedDevice gave "Fan" (10 + 3), so the device keeps its id and
		// only changes room.
		cloudPut("smarthome/" + flat.getSmartHomeUUID() + "/room/" + cellar + "/device/" + fan,
				"{\"device\":{\"name\":\"Fan\",\"type\":1,\"manufacturerNumber\":0,\"deviceId\":13,\"status\":0}}", "deviceUUID");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		row(openSettings(home), 0, 0).findViewById(R.id.imageView).performClick();
		Intent edit = shadowOf(home).getNextStartedActivity();
		// Serial and address are left null, so only the name is retyped on the edit screen.
		SmartHomeSettingActivity screen = typeGateway(edit, null, null, "Loft");
		waitUntil(screen::isFinishing);

		List<SmartHome> stored = dataManager().getSmartHomes();
		assertEquals(1, stored.size());
		assertEquals("Loft", stored.get(0).getName());
		assertTrue(stored.get(0).isSelected());
		assertEquals("Loft", cloud.getSmartHome(flat.getSmartHomeUUID()).getName());
		assertEquals(7, room(flat, "Attic").getSortId());
		assertTrue(names(dataManager().getRooms(flat)).contains("Cellar"));
		List<String> devices = names(dataManager().getControlItems(flat));
		assertTrue(devices.contains("Pump"));
		assertFalse(devices.contains("Heater"));
		assertEquals(room(flat, "Cellar").getId(), named(dataManager().getControlItems(flat), "Fan").getRoomId());
	}

	@Test
	public void deleteGatewayFromItsEditScreen() throws Exception {
		seedRoom(homeOf(SERIAL), "Hall", "Lamp");
		SmartHome flat = addGateway("Flat");
		assertFalse(dataManager().getControlItems(flat).isEmpty());
		HomeActivity devicesPage = Robolectric.buildActivity(HomeActivity.class).setup().get();
		devicesPage.onPageSelected(0);
		waitUntil(() -> devices(devicesPage) != null && devices(devicesPage).getGroupCount() > 0);

		SmartHomeSettingActivity screen = deleteThroughEditScreen();

		assertNull(cloud.getSmartHome(flat.getSmartHomeUUID()));
		assertTrue(gateway.getCommands().containsAll(Arrays.asList(":0a", ":0b", ":20", ":40")));
		// The service is fetched from the RoboGuice injector and called directly with the deleted
		// home; it must still report true.
		assertTrue(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CasaControlService.class)
				.clearAllDevices(flat, ":0a"));
		assertTrue(dataManager().getSmartHomes().isEmpty());
		assertTrue(dataManager().getRooms(flat).isEmpty());
		assertTrue(dataManager().getControlItems(flat).isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		devicesPage.getAdapter().getDeviceListFragment().refresh();
		waitUntil(() -> devices(devicesPage).getGroupCount() == 0);
	}

	@Test
	public void chooseTheActiveGateway() throws Exception {
		addGateway("Flat");
		GatewayServer cottageGateway = new GatewayServer("0377777777", "LONG0377777777").start(0);
		try {
			// The trailing 1 makes the Barn light's manufacturer 1 instead of the default 0.
			seedRoom(homeOf("0377777777"), "Barn", "Barn light", 1);
			SmartHomeSettingActivity added = typeGateway(null, "0377777777",
					"127.0.0.1:" + cottageGateway.port(), "Cottage");
			waitUntil(added::isFinishing);
			assertEquals("Flat", dataManager().getCurrentSmartHome().getName());

			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			row(openSettings(home), 0, 1).findViewById(R.id.checkBox).performClick();
			home.getSupportActionBar().getCustomView().findViewById(R.id.button1).performClick();

			assertEquals("Cottage", dataManager().getCurrentSmartHome().getName());
			assertEquals(1, selectedCount());
			waitUntil(() -> home.getAdapter().getSelected() instanceof HomeFragment
					&& homeRooms(home).contains("Barn"));
		} finally {
			// Stopped in finally so a failing assertion does not leave the server running for
			// later tests.
			cottageGateway.stop();
		}
	}

	@Test
	public void colourThemeChosenInSettingsIsUsedByTheScreens() throws Exception {
		// A SettingsActivity built with no intent gets Done tapped inside whileLoading before the
		// real flow starts.
		whileLoading(() -> {
			SettingsActivity early = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			early.getSupportActionBar().getCustomView().findViewById(R.id.button1).performClick();
			return null;
		});
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> home.getAdapter().getSelected() instanceof HomeFragment);
		home.getSupportActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
		Intent openSettings = shadowOf(home).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettings).setup().get();
		ExpandableListView list = list(settings.findViewById(R.id.settingsFragment));
		waitUntil(() -> list.getExpandableListAdapter() != null);
		// imageView4 in the first row of group 1 is the colour option the assertions expect as
		// blue_dark.
		row(list, 1, 0).findViewById(R.id.imageView4).performClick();
		settings.getSupportActionBar().getCustomView().findViewById(R.id.button1).performClick();
		assertTrue(settings.isFinishing());
		// Settings' result is passed back by hand, with no data, which is what makes HomeActivity
		// finish and start a new copy of itself.
		shadowOf(home).receiveResult(openSettings, shadowOf(settings).getResultCode(), null);

		assertTrue(home.isFinishing());
		int darkBlue = settings.getResources().getColor(R.color.blue_dark);
		Intent restarted = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), restarted.getComponent().getClassName());
		assertEquals(darkBlue, windowBackground(Robolectric.buildActivity(HomeActivity.class, restarted).setup().get()));
		assertEquals(darkBlue, windowBackground(Robolectric.buildActivity(AboutActivity.class).setup().get()));
		// the gateway id has a key of its own
		int theme = PreferenceUtils.getSavedBackGroundId();
		PreferenceUtils.setGatewayId("gateway-1");
		assertEquals("gateway-1", PreferenceUtils.getGatewayId());
		// Setting the gateway id leaves the saved theme id unchanged.
		assertEquals(theme, PreferenceUtils.getSavedBackGroundId());
	}

	@Test
	public void aboutRowOpensTheAboutScreen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ExpandableListView list = openSettings(home);
		// Group 2's header is found by its flat position less the first visible one, the index of
		// its view among the list's children; clicking it starts About.
		list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2))
				- list.getFirstVisiblePosition()).performClick();

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		assertEquals(about.getString(R.string.about), about.getSupportActionBar().getTitle());
	}

	// ---- rules and error paths ---------------------------------------------------------------

	@Test
	public void gatewayWithoutNameIsRefused() throws Exception {
		SmartHomeSettingActivity screen = typeGateway(null, SERIAL, gatewayAddress(), "");

		assertEquals(screen.getString(R.string.pls_mcu_name), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertTrue(gateway.getRequests().isEmpty());
		assertTrue(dataManager().getSmartHomes().isEmpty());
	}

	@Test
	public void serialNumberTheGatewayDoesNotHaveIsRefused() throws Exception {
		SmartHomeSettingActivity screen = typeGateway(null, "0311111111", gatewayAddress(), "Flat");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Please check smarthome device.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertNull(cloud.getSmartHomeBySerialNumber("0311111111"));
		assertTrue(dataManager().getSmartHomes().isEmpty());
	}

	@Test
	public void premiumGatewayIsNamedInTheCloudByAddressAndSerialNumber() throws Exception {
		GatewayServer premium = new GatewayServer("0255555555", "LONG0255555555").start(0);
		try {
			String address = "127.0.0.1:" + premium.port();
			SmartHomeSettingActivity screen = typeGateway(null, "0255555555", address, "Shop");
			assertEquals(screen.getString(R.string.premium),
					((TextView) row(list(screen), 0, 0).findViewById(R.id.textView)).getText().toString());
			waitUntil(screen::isFinishing);

			assertEquals(address + "_0255555555", cloud.getSmartHomeBySerialNumber("0255555555").getLongSerialNumber());
			assertFalse(premium.getRequests().contains("/goform/dinfo?modelcode=:88"));
		} finally {
			premium.stop();
		}
	}

	@Test
	public void activeGatewayCannotBeUnchecked() throws Exception {
		addGateway("Flat");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		CheckBox active = (CheckBox) row(openSettings(home), 0, 0).findViewById(R.id.checkBox);
		active.performClick();

		assertTrue(active.isChecked());
	}

	@Test
	public void gatewayTheCloudNoLongerKnowsIsStillDeletedHere() throws Exception {
		SmartHome flat = addGateway("Flat");
		HttpRequest.delete(cloudUrl("smarthome/" + flat.getSmartHomeUUID())).code();

		deleteThroughEditScreen();

		assertTrue(dataManager().getSmartHomes().isEmpty());
		assertTrue(dataManager().getRooms(flat).isEmpty());
		assertFalse(gateway.getCommands().contains(":0a"));
	}

	// ---- helpers -----------------------------------------------------------------------------

	/** Settings tab, the only gateway's edit icon, delete, then the dialog's confirm. */
	private SmartHomeSettingActivity deleteThroughEditScreen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// imageView is the edit icon of the gateway row; the row itself opens an empty form.
		row(openSettings(home), 0, 0).findViewById(R.id.imageView).performClick();
		SmartHomeSettingActivity screen = Robolectric.buildActivity(SmartHomeSettingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The button in group 2 asks for deletion; the dialog's neutral button confirms it.
		row(list(screen), 2, 0).findViewById(R.id.button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(screen::isFinishing);
		return screen;
	}

	/** Opens the gateway screen (intent null: a new one) and types what is not null, then Done. */
	private SmartHomeSettingActivity typeGateway(Intent intent, String serial, String address, String name)
			throws Exception {
		// A null intent means a new gateway, opened by an explicit intent on the application
		// context.
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), SmartHomeSettingActivity.class);
		SmartHomeSettingActivity screen = Robolectric.buildActivity(SmartHomeSettingActivity.class, intent).setup().get();
		ExpandableListView form = list(screen);
		if (serial != null)
			type(row(form, 0, 0), serial);
		if (address != null)
			type(row(form, 0, 1), address);
		// The name is always typed, even when empty, which the refusal test relies on.
		type(row(form, 1, 0), name);
		// Done is in the action bar's custom view, not in the list.
		screen.getSupportActionBar().getCustomView().findViewById(R.id.button1).performClick();
		return screen;
	}

	private ExpandableListView openSettings(HomeActivity home) throws Exception {
		// Tab 4 is Settings. The wait covers the fragment, its view and its list's adapter, which
		// appear in that order.
		home.getSupportActionBar().getTabAt(4).select();
		waitUntil(() -> home.getAdapter().getSettingsFragment() != null
				&& home.getAdapter().getSettingsFragment().getView() != null
				&& list(home.getAdapter().getSettingsFragment().getView()).getExpandableListAdapter() != null);
		return list(home.getAdapter().getSettingsFragment().getView());
	}

	/** The Devices page's list, null until it is loaded. */
	private static android.widget.ExpandableListAdapter devices(HomeActivity home) {
		// Returns null until the fragment and its view exist, so waitUntil can poll it without a
		// NullPointerException.
		return home.getAdapter().getDeviceListFragment() == null || home.getAdapter().getDeviceListFragment().getView() == null ? null
				: list(home.getAdapter().getDeviceListFragment().getView()).getExpandableListAdapter();
	}

	private static ExpandableListView list(View view) {
		return (ExpandableListView) view.findViewById(android.R.id.list);
	}

	private ExpandableListView list(SmartHomeSettingActivity screen) throws Exception {
		// The gateway screen's list sits under the content view and gets its adapter after setup,
		// so it is waited for.
		waitUntil(() -> list(screen.findViewById(android.R.id.content)).getExpandableListAdapter() != null);
		return list(screen.findViewById(android.R.id.content));
	}

	/** Opens the group as a tap on its header does and gives the shown row of the child. */
	private static View row(ExpandableListView list, int group, int child) {
		// Expanding and idling the main looper lays out the child rows. The flat position less the
		// first visible one indexes the row among the list's children. For example, with group 0
		// expanded and the list at its top, the header is at 0, so row(list, 0, 1) is
		// getChildAt(2). A row that is not shown gives null.
		list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static void type(View row, String text) {
		((EditText) row.findViewById(R.id.editText)).setText(text);
	}

	private static int windowBackground(Activity activity) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a colour reference is followed, so data holds the colour compared
		// against blue_dark.
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.data;
	}

	/** The room tiles of the Home page. */
	private static List<String> homeRooms(HomeActivity home) {
		DynamicGridView grid = (DynamicGridView) home.getAdapter().getHomeFragment().getView().findViewById(R.id.homeGridView);
		// An empty list until the grid has an adapter, so the wait in chooseTheActiveGateway can
		// poll it.
		return grid.getAdapter() == null ? new ArrayList<String>() : names(((BaseDynamicGridAdapter) grid.getAdapter()).getItems());
	}

	private int selectedCount() {
		int count = 0;
		for (SmartHome smartHome : dataManager().getSmartHomes())
			if (smartHome.isSelected())
				count++;
		return count;
	}

	private ControlItem room(SmartHome smartHome, String name) {
		// Throws instead of returning null, so a missing room fails at the lookup.
		for (ControlItem room : dataManager().getRooms(smartHome))
			if (name.equals(room.getName()))
				return room;
		throw new AssertionError("no room " + name);
	}

	// ---- the cloud's state before a test: a room with a device of the gateway of that serial ----

	private static String homeOf(String serial) throws Exception {
		// The returned value is the home's path segment in all later cloud puts.
		return cloudPut("smarthome", "{\"smartHome\":{\"serialNumber\":\"" + serial + "\"}}", "smartHomeUUID");
	}

	/** A room with one socket (manufacturer 0), or with the given manufacturer's device. */
	private static String seedRoom(String home, String room, String device, int... manufacturer) throws Exception {
		// Manufacturer defaults to 0 when none is given; only the first extra value is used.
		String roomUUID = cloudPut("smarthome/" + home + "/room/", "{\"room\":{\"name\":\"" + room
				+ "\",\"position\":1,\"iconUrl\":\"room.png\"}}", "roomUUID");
		seedDevice(home, roomUUID, device, manufacturer.length > 0 ? manufacturer[0] : 0);
		return roomUUID;
	}

	private static String seedDevice(String home, String roomUUID, String device, int manufacturer) throws Exception {
		// Every seeded device has type 1 and status 0. Its deviceId is 10 plus the name's length:
		// "Kettle" gets 16 and "Fan" 13.
		return cloudPut("smarthome/" + home + "/room/" + roomUUID + "/device/", "{\"device\":{\"name\":\""
				+ device + "\",\"type\":1,\"manufacturerNumber\":" + manufacturer + ",\"deviceId\":"
				+ (10 + device.length()) + ",\"status\":0}}", "deviceUUID");
	}
}
