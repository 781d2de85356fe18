/*
 * Drives the Scenes page end to end with Robolectric clicks. A home with a lamp and a thermostat
 * is put in the cloud server and synced in. Scenes are then added, edited, run and deleted through
 * HomeActivity's page 3 and the SceneAddActivity it starts, and checked against the data manager,
 * the gateway's commands and the cloud's copy of each device. DeviceJobsCase holds the shared
 * state: the home field, the tag that makes device names unique, and helpers that find rows, tiles
 * and popups. homeWithLampAndHeater must run before device(), tile() or chooseDevice(), since they
 * read that home and its synced items. Each screen is built from the intent the previous click
 * started, so every click-then-build pair takes one started intent off the queue.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.schedule.SyncService;
import de.daltezo.casacontrolpremiumv2.ui.scene.SceneAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.scene.SceneFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import kankan.wheel.widget.WheelView;
import standin.CloudServer;

/** Jobs 28 to 30: scenes on the Scenes page. */
public class ScenesJobsTest extends DeviceJobsCase {

	/**
	 * Adds "Evening" through addScene and checks what was stored. Then it renames the scene,
	 * removes the heater on the edit screen, and checks that the same single scene now holds only
	 * the lamp.
	 */
	@Test
	public void sceneIsCreatedWithItsDevicesAndIconThenEdited() throws Exception {
		homeWithLampAndHeater();
		HomeActivity homeActivity = scenesPage();
		addScene(homeActivity, "Evening");
		Scene scene = dataManager().getScenes(home).get(0);
		assertEquals("Evening", scene.getName());
		// The icon name follows from addScene tapping grid position 4, which is zero-based and so
		// the fifth icon.
		assertEquals("icon_5", scene.getResourceName());
		List<ControlItem> items = dataManager().getSceneControlItems(scene.getId());
		assertEquals(2, items.size());
		assertTrue(stored(items, "Lamp").isOnOffValue());
		// This value results from the popup choices addScene makes: its second item (auto), then
		// the second item of the next popup (comfort).
		assertEquals(44, stored(items, "Heater").getThermostatValue());

		// edit: another name, the heater taken out
		SceneAddActivity screen = editScene(homeActivity);
		ExpandableListView list = list(screen);
		typeName(list, "Night");
		// Category 3 is the thermostats, so row 0 of that category is the heater chosen in
		// addScene; ic_delete takes it out of the scene before Done.
		tap(deviceRow(list, 3, 0), R.id.ic_delete);
		done(screen);
		// The count stays 1, so Done on the edit screen updates the existing scene instead of
		// storing a second one.
		assertEquals(1, dataManager().getScenes(home).size());
		scene = dataManager().getScenes(home).get(0);
		assertEquals("Night", scene.getName());
		items = dataManager().getSceneControlItems(scene.getId());
		assertEquals(1, items.size());
		assertNotNull(stored(items, "Lamp"));
	}

	@Test
	public void sceneIsDeletedFromItsEditScreen() throws Exception {
		homeWithLampAndHeater();
		HomeActivity homeActivity = scenesPage();
		addScene(homeActivity, "Evening");
		int id = dataManager().getScenes(home).get(0).getId();
		SceneAddActivity screen = editScene(homeActivity);
		// Group 3 of the edit screen holds the delete button; the screen finishes once the delete
		// is done, so storage is checked only after isFinishing.
		child(list(screen), 3, 0).findViewById(R.id.button).performClick();
		waitUntil(screen::isFinishing);
		assertTrue(dataManager().getScenes(home).isEmpty());
		// The id was read before the delete, which proves the scene's control items go with it.
		assertTrue(dataManager().getSceneControlItems(id).isEmpty());
	}

	/**
	 * Turning the scene on must apply its stored device states; turning it off must put the lamp
	 * back to the state it had before. The lamp is switched on first so that state is on.
	 */
	@Test
	public void runningSceneSetsItsDevicesAndTurningItOffSetsThemBack() throws Exception {
		homeWithLampAndHeater();
		// Built directly rather than through scenesPage, because the lamp's tile on the Devices
		// page is used before the Scenes page.
		HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		switchLampFromItsTile(homeActivity);
		homeActivity.onPageSelected(3);
		addScene(homeActivity, "Away"); // the lamp, on now, is tapped off for the scene
		// The same switch view is clicked twice: once to run the scene and once to turn it off.
		View sceneSwitch = child(sceneList(homeActivity), 0, 0).findViewById(R.id.ic_onOff);

		sceneSwitch.performClick();
		// Running is asynchronous; the stored scene's active flag is the signal that the commands
		// have gone out.
		waitUntil(() -> dataManager().getScenes(home).get(0).isActive());
		// 49 is the lamp's deviceId from homeWithLampAndHeater; the scene stored the lamp off.
		assertEquals(Boolean.FALSE, gateway.getSwitchState(49));
		assertTrue(gateway.getCommands().contains(":27:32:04:01:01:2c:04"));
		CloudServer.Home cloudHome = cloud.getSmartHome(home.getSmartHomeUUID());
		assertEquals(0, cloudHome.getDevice(device("Lamp").getDeviceUUID()).getStatus());
		// The temperature is compared as text, so the check does not depend on the numeric type
		// getTempValue returns.
		assertEquals("44", String.valueOf(cloudHome.getDevice(device("Heater").getDeviceUUID()).getTempValue()));

		sceneSwitch.performClick();
		// Turning the scene off is waited for through the lamp's stored state going back to on.
		waitUntil(() -> device("Lamp").isOnOffValue());
		assertEquals(Boolean.TRUE, gateway.getSwitchState(49));
		assertEquals(1, cloudHome.getDevice(device("Lamp").getDeviceUUID()).getStatus());
		assertTrue(!dataManager().getScenes(home).get(0).isActive());
	}

	/**
	 * Covers three refusals in turn: no gateway yet, no scene name, and no devices left in the
	 * scene. Nothing may be stored or closed in any of them.
	 */
	@Test
	public void sceneIsRefusedWithoutGatewayNameOrDevices() throws Exception {
		// No gateway is added yet, so the add button must show a toast and start no screen.
		HomeActivity noGateway = scenesPage();
		noGateway.findViewById(R.id.imageButton).performClick();
		assertEquals(noGateway.getString(R.string.please_add_base_station), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(noGateway).getNextStartedActivity());

		homeWithLampAndHeater();
		// A scene screen built with no intent gets Done tapped inside whileLoading; the final
		// empty-scenes check covers this tap too.
		whileLoading(() -> {
			Robolectric.buildActivity(SceneAddActivity.class).setup().get().findViewById(R.id.button1).performClick();
			return null;
		});
		HomeActivity homeActivity = scenesPage();
		homeActivity.findViewById(R.id.imageButton).performClick();
		SceneAddActivity screen = build(SceneAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
		ExpandableListView list = list(screen);
		chooseDevice(list, 1, "Lamp");
		screen.findViewById(R.id.button1).performClick();
		// A device is chosen but the name is still empty, so the name is what Done refuses.
		assertEquals(screen.getString(R.string.pls_enter_scene_name), ShadowToast.getTextOfLatestToast());
		typeName(list, "Evening");
		// Removing the only chosen device leaves the scene without control items, which is the
		// next refusal tested.
		tap(deviceRow(list, 1, 0), R.id.ic_delete); // the lamp taken out again
		// child() builds a fresh row view, so reading "Evening" back shows that the adapter kept
		// the typed name after the device row changed.
		assertEquals("Evening", ((EditText) child(list, 0, 0).findViewById(R.id.editText)).getText().toString());
		screen.findViewById(R.id.button1).performClick();
		assertEquals("Please add control items!!", ShadowToast.getTextOfLatestToast());
		// Both refusals leave the screen open and store nothing.
		assertFalse(screen.isFinishing());
		assertTrue(dataManager().getScenes(home).isEmpty());
	}

	/** Adds a scene with the lamp (its switch tapped), the heater at comfort and the fifth icon. */
	private void addScene(HomeActivity homeActivity, String name) throws Exception {
		// The add button on the Scenes page starts SceneAddActivity, which is then built from that
		// intent.
		homeActivity.findViewById(R.id.imageButton).performClick();
		SceneAddActivity screen = build(SceneAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
		ExpandableListView list = list(screen);
		typeName(list, name);
		// Group 1 is the device section; chooseDevice picks the lamp from its category's wheel.
		chooseDevice(list, 1, "Lamp");
		// ic_onOff toggles the lamp from its current state. In the first test the lamp is off, so
		// the scene stores it on. In the running test it was switched on first, so the scene
		// stores it off.
		tap(deviceRow(list, 1, 0), R.id.ic_onOff);
		chooseDevice(list, 1, "Heater");
		// tvTemp opens the first of two popups; the two taps below each pick item index 1 of the
		// latest popup shown.
		tap(deviceRow(list, 3, 0), R.id.tvTemp);
		tapPopupItem(1); // auto
		tapPopupItem(1); // comfort
		// Group 2 holds the icon grid.
		GridView icons = (GridView) child(list, 2, 0).findViewById(R.id.gridView);
		// Position 4 is the fifth icon, which the first test expects to be stored as icon_5.
		icons.performItemClick(null, 4, 4);
		done(screen);
	}

	private HomeActivity scenesPage() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		activity.onPageSelected(3);
		// Waits until the adapter reports the SceneFragment as selected, so callers tap controls
		// of the Scenes page and not of the page shown before.
		waitUntil(() -> activity.getAdapter().getSelected() instanceof SceneFragment);
		return activity;
	}

	private ExpandableListView sceneList(HomeActivity homeActivity) throws Exception {
		SceneFragment page = homeActivity.getAdapter().getSceneFragment();
		// The refresh makes a scene stored since the page was built show up; the wait then
		// requires at least one group.
		page.refresh();
		ExpandableListView scenes = (ExpandableListView) page.getView().findViewById(android.R.id.list);
		waitUntil(() -> scenes.getExpandableListAdapter() != null && scenes.getExpandableListAdapter().getGroupCount() > 0);
		return scenes;
	}

	/** Taps the edit button of the first scene on the Scenes page. */
	private SceneAddActivity editScene(HomeActivity homeActivity) throws Exception {
		// On a scene row, imageView is the edit button and ic_onOff is the switch.
		child(sceneList(homeActivity), 0, 0).findViewById(R.id.imageView).performClick();
		return build(SceneAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
	}

	/** Switches the lamp from its tile on the Devices page: the state a scene goes back to. */
	private void switchLampFromItsTile(HomeActivity homeActivity) throws Exception {
		// The tile is a view built freshly by the grid's adapter, so its checkBox click reaches
		// the adapter's own listener.
		tile(homeActivity, "Lamp").findViewById(R.id.checkBox).performClick();
		waitUntil(() -> device("Lamp").isOnOffValue());
		assertEquals(Boolean.TRUE, gateway.getSwitchState(49));
	}

	/**
	 * Matches by dbId against the synced device. It returns null when the device is not in the
	 * scene, so assertNotNull can detect that.
	 */
	private ControlItem stored(List<ControlItem> sceneItems, String name) {
		for (ControlItem item : sceneItems)
			if (item.getDbId() == device(name).getDbId())
				return item;
		return null;
	}
}

/**
 * Jobs on devices of a gateway: a room with a lamp (id 49) and a thermostat (id 50) put in the cloud
 * stand-in and brought in by the app's sync, and the screens' lists and popups.
 */
abstract class DeviceJobsCase extends JobTestCase {

	/**
	 * nanoTime in base 36 gives names unique to this test instance, so device() skips items of
	 * other tests. For example, 1000 becomes "rs" (27*36+28).
	 */
	protected final String tag = Long.toString(System.nanoTime(), 36);
	protected SmartHome home;

	/**
	 * Puts one room and two devices in the cloud for a new gateway: the lamp (type 0, deviceId 49)
	 * and the heater (type 4, deviceId 50), both with status 0. It then runs SyncService once for
	 * that home and waits until both are stored locally.
	 */
	protected void homeWithLampAndHeater() throws Exception {
		home = addGateway("Home " + tag);
		String rooms = "smarthome/" + home.getSmartHomeUUID() + "/room/";
		String room = cloudPut(rooms, "{\"room\":{\"name\":\"Room " + tag + "\",\"position\":1,\"iconUrl\":\"icon_2\"}}", "roomUUID");
		cloudPut(rooms + room + "/device/", "{\"device\":{\"name\":\"Lamp " + tag
				+ "\",\"type\":0,\"manufacturerNumber\":1,\"deviceId\":49,\"status\":0}}", "deviceUUID");
		cloudPut(rooms + room + "/device/", "{\"device\":{\"name\":\"Heater " + tag
				+ "\",\"type\":4,\"manufacturerNumber\":5,\"deviceId\":50,\"status\":0}}", "deviceUUID");
		// startCommand runs with flags 0 and start id 1, carrying the home's UUID as the only
		// extra.
		Robolectric.buildService(SyncService.class, new Intent().putExtra("smartHomeUUID", home.getSmartHomeUUID()))
				.create().startCommand(0, 1);
		waitUntil(() -> device("Lamp") != null && device("Heater") != null);
	}

	/** The stored device "Lamp" or "Heater" of this test. */
	protected ControlItem device(String name) {
		// Names are stored as the plain name, a space and the tag. null means the device has not
		// been synced yet, which the waits above poll for.
		for (ControlItem item : dataManager().getControlItems(home))
			if ((name + " " + tag).equals(item.getName()))
				return item;
		return null;
	}

	/** The tile of a device on the Devices page. */
	protected View tile(HomeActivity homeActivity, String name) throws Exception {
		homeActivity.onPageSelected(0);
		ExpandableListView devices = (ExpandableListView) homeActivity.getAdapter().getDeviceListFragment().getView()
				.findViewById(android.R.id.list);
		waitUntil(() -> devices.getExpandableListAdapter() != null);
		for (int group = 0; group < devices.getExpandableListAdapter().getGroupCount(); group++) {
			if (((Category) devices.getExpandableListAdapter().getGroup(group)).getId() != device(name).getCategoryId())
				continue;
			GridView tiles = (GridView) child(devices, group, 0).findViewById(R.id.gridView);
			for (int i = 0; i < tiles.getAdapter().getCount(); i++)
				if (device(name).getName().equals(((ControlItem) tiles.getAdapter().getItem(i)).getName()))
					return tiles.getAdapter().getView(i, null, tiles);
		}
		throw new AssertionError("no tile " + name);
	}

	protected static <A extends Activity> A build(Class<A> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen's list, once loaded. */
	protected ExpandableListView list(Activity screen) throws Exception {
		ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		return list;
	}

	protected static View child(ExpandableListView list, int group, int child) {
		// A null convert view makes the adapter build a new child view on each call, so two calls
		// never share a view.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	protected static void typeName(ExpandableListView list, String name) {
		((EditText) child(list, 0, 0).findViewById(R.id.editText)).setText(name);
	}

	/** The row of a category (1 lamps, 3 thermostats) in a scene's device section (group 1). */
	private static int categoryRow(ExpandableListView list, int categoryId) {
		// Group 1 is a Category whose control items are per-category entries; the index returned
		// is both the entry's position and the child index in group 1.
		List<ControlItem> categories = ((Category) list.getExpandableListAdapter().getGroup(1)).getControlItems();
		for (int i = 0; i < categories.size(); i++)
			if (categories.get(i).getId() == categoryId)
				return i;
		throw new AssertionError("no category " + categoryId);
	}

	/** The n-th chosen device row of a category in a scene's device section. */
	protected static View deviceRow(ExpandableListView list, int categoryId, int n) {
		// llBody holds one view per device chosen in that category; getChildAt gives null when n
		// is past the last one.
		ViewGroup body = (ViewGroup) child(list, 1, categoryRow(list, categoryId)).findViewById(R.id.llBody);
		return body.getChildAt(n);
	}

	/**
	 * Chooses a device through a device popup: the title of its row tapped, the wheel turned to it,
	 * OK. Scenes (group 1) offer the devices of each category; interactions offer all of them.
	 */
	protected void chooseDevice(ExpandableListView list, int group, String name, List<ControlItem> offered, int row,
			int title) {
		// Stays -1 if the device is not offered. With duplicates, the last matching position is
		// used.
		int position = -1;
		for (int i = 0; i < offered.size(); i++)
			if (offered.get(i).getDbId() == device(name).getDbId())
				position = i;
		// Tapping the row's title opens the device popup with a wheel of the offered devices.
		child(list, group, row).findViewById(title).performClick();
		View popup = latestPopup().getContentView();
		((WheelView) popup.findViewById(R.id.hour)).setCurrentItem(position);
		// The popup's button confirms the wheel's current item.
		popup.findViewById(R.id.button).performClick();
	}

	protected void chooseDevice(ExpandableListView list, int group, String name) {
		// The lamp's category id resolves to its row in group 1; the devices that row offers are
		// the wheel's items.
		int row = categoryRow(list, device(name).getCategoryId());
		ControlItem category = ((Category) list.getExpandableListAdapter().getGroup(1)).getControlItems().get(row);
		chooseDevice(list, group, name, category.getControlItems(), row, R.id.tvTitle);
	}

	protected static void tap(View row, int id) {
		row.findViewById(id).performClick();
	}

	protected static PopupWindow latestPopup() {
		// Robolectric's shadow application records the most recent popup window shown, so this is
		// only valid right after the tap that opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected static void tapPopupItem(int index) {
		((ViewGroup) latestPopup().getContentView()).getChildAt(index).performClick();
	}

	/** Taps Done and waits until the screen closes. */
	protected void done(Activity screen) throws Exception {
		// Done saves on a background path, so the wait on isFinishing keeps callers from reading
		// storage too early.
		screen.findViewById(R.id.button1).performClick();
		waitUntil(screen::isFinishing);
	}
}
