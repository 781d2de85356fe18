/*
 * Tests the Rooms page of HomeActivity and the room screens it starts. The tests cover listing
 * rooms with their devices, adding, renaming, deleting, reordering by drag, refusing a nameless
 * room, and a room already gone from the cloud. Most tests begin with homeWithRooms, which adds a
 * gateway, replaces its cloud rooms through CasaControlService and runs SyncService until the
 * stored rooms and devices match the cloud. Screens started by HomeActivity are built from the
 * intent it recorded, and receiveResult hands their result back so the page reloads. drag, touch
 * and settle press, hold and move a finger with the clock advanced so view animations end.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.schedule.SyncService;
import de.daltezo.casacontrolpremiumv2.ui.RoomAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.RoomListFragment;
import de.daltezo.casacontrolpremiumv2.ui.RoomSortActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import roboguice.RoboGuice;
import standin.CloudServer;

public class RoomsJobsTest extends JobTestCase {

	/** Lamp (NX5064) and socket (NX5063) device types of the app. */
	static final int LAMP = 1;
	static final int SOCKET = 4;

	/**
	 * Builds an unsaved device with a type and id; homeWithRooms then puts it into the room named
	 * before it.
	 */
	static ControlItem device(int typeId, int id, String name) {
		ControlItem device = new ControlItem(name);
		device.setDeviceTypeId(typeId);
		device.setId(id);
		return device;
	}

	/**
	 * Setup: the gateway added through the app, then its cloud rooms replaced by the given ones (as
	 * another phone would have made them: a room name followed by its devices), then the app's own
	 * sync fetches and stores them.
	 */
	static SmartHome homeWithRooms(JobTestCase test, Object... roomsAndDevices) throws Exception {
		// addGateway stores the gateway; the cloud rooms it already has are deleted one by one so
		// only the given rooms remain.
		SmartHome home = test.addGateway("Flat");
		CasaControlService service = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
				.getInstance(CasaControlService.class);
		for (CloudServer.Room old : test.cloud.getSmartHome(home.getSmartHomeUUID()).getRooms()) {
			// A bare ControlItem carrying only the cloud room's uuid is what deleteRoom is given
			// here.
			ControlItem room = new ControlItem();
			room.setRoomUUID(old.getUuid());
			service.deleteRoom(home, room);
		}
		// room holds the last room name seen, so the arguments must begin with a room name or the
		// first device meets a null room.
		ControlItem room = null;
		for (Object item : roomsAndDevices) {
			if (item instanceof String) {
				room = new ControlItem((String) item);
				room.setResourceName("icon_2");
				// Devices that follow this name take this room's uuid, read from room after this
				// call.
				service.createOrUpdateRoom(home, room);
			} else {
				((ControlItem) item).setRoomUUID(room.getRoomUUID());
				service.createOrUpdateDevice(home, (ControlItem) item);
			}
		}
		// The gateway screen stored the cloud's rooms of before, perhaps as many: the sync is done
		// once the stored devices are the cloud's new ones.
		final Set<String> devices = new HashSet<String>();
		// Collects the cloud's device uuids; the sync counts as done only when the stored devices
		// have exactly these uuids and the room counts match. Example: Kitchen with Ceiling and
		// Kettle, plus Hall with Spot, waits for 2 rooms and 3 uuids.
		for (CloudServer.Device device : test.cloud.getSmartHome(home.getSmartHomeUUID()).getDevices())
			devices.add(device.getUuid());
		final int rooms = test.cloud.getSmartHome(home.getSmartHomeUUID()).getRooms().size();
		final SmartHome stored = test.dataManager().getCurrentSmartHome();
		// SyncService gets the home's uuid as extra and runs one startCommand; its results arrive
		// while waitUntil runs the looper.
		Robolectric.buildService(SyncService.class,
				new Intent().putExtra("smartHomeUUID", home.getSmartHomeUUID())).create().startCommand(0, 1);
		test.waitUntil(() -> test.dataManager().getRooms(stored).size() == rooms
				&& test.dataManager().getControlItems(stored).stream().map(ControlItem::getDeviceUUID)
						.collect(Collectors.toSet()).equals(devices));
		// Returns the current smart home from DataManager, read before the sync, not the object
		// addGateway gave.
		return stored;
	}

	static ControlItem storedRoom(JobTestCase test, SmartHome home, String name) {
		return named(test.dataManager().getRooms(home), name);
	}

	/** HomeActivity with the Rooms tab tapped, once its rooms are shown. */
	private RoomListFragment openRoomsPage(HomeActivity activity) throws Exception {
		// Tab 1 is the Rooms tab; its list fills asynchronously, so the wait runs until the
		// adapter is set.
		activity.getSupportActionBar().getTabAt(1).select();
		RoomListFragment fragment = activity.getAdapter().getRoomListFragment();
		waitUntil(() -> roomList(fragment).getExpandableListAdapter() != null);
		return fragment;
	}

	private static ExpandableListView roomList(RoomListFragment fragment) {
		return (ExpandableListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** What the Rooms page's rows show: a room's name, a device's title. */
	private static List<String> rows(ExpandableListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A room row has the edit icon and shows its name in textView; a device row shows its
			// title in tvTitle.
			rows.add(text(row, row.findViewById(R.id.ivEdit) != null ? R.id.textView : R.id.tvTitle));
		}
		return rows;
	}

	// Job 12
	@Test
	public void roomsPageListsRoomsWithTheirDevices() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"),
				"Hall", device(LAMP, 3, "Spot"));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ExpandableListView list = roomList(openRoomsPage(activity));
		// Rooms appear folded at first, so only the room names show.
		waitUntil(() -> rows(list).equals(Arrays.asList("Kitchen", "Hall")));
		waitForLoads(); // a later load would draw the rooms anew, folded
		// Clicking Kitchen's group row unfolds it, so its two devices appear between Kitchen and
		// Hall.
		list.performItemClick(roomRow(list, "Kitchen"), 0, 0);
		waitUntil(() -> rows(list).equals(Arrays.asList("Kitchen", "Ceiling", "Kettle", "Hall")));
	}

	/** The room form of RoomAddActivity once loaded; getChildView gives the row of a group. */
	private ExpandableListView roomForm(RoomAddActivity add) throws Exception {
		ExpandableListView form = (ExpandableListView) add.findViewById(android.R.id.list);
		waitUntil(() -> form.getExpandableListAdapter() != null);
		return form;
	}

	private static View formRow(ExpandableListView form, int group) {
		// Group 0 of the form holds the name field, group 1 the icon grid and group 2 the delete
		// button, as the tests use them.
		return form.getExpandableListAdapter().getChildView(group, 0, false, null, form);
	}

	/** The room row of the Rooms page as the list shows it. */
	private static View roomRow(ExpandableListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.ivEdit) != null && name.equals(text(list.getChildAt(i), R.id.textView)))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Taps the edit icon of a room on the Rooms page and opens the room screen it starts. */
	private RoomAddActivity editRoom(HomeActivity activity, String name) throws Exception {
		ExpandableListView list = roomList(activity.getAdapter().getRoomListFragment());
		roomRow(list, name).findViewById(R.id.ivEdit).performClick();
		// The edit screen gets the room as the serializable "controlItem" extra; without it the
		// screen would not be editing an existing room.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started.getSerializableExtra("controlItem"));
		return Robolectric.buildActivity(RoomAddActivity.class, started).setup().get();
	}

	// Job 13
	@Test
	public void addedRoomIsCreatedInTheCloudAndStored() throws Exception {
		SmartHome home = homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RoomListFragment rooms = openRoomsPage(activity);
		activity.findViewById(R.id.imageButton).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		RoomAddActivity add = Robolectric.buildActivity(RoomAddActivity.class, started).setup().get();
		ExpandableListView form = roomForm(add);
		((EditText) formRow(form, 0).findViewById(R.id.editText)).setText("Bath");
		GridView icons = (GridView) formRow(form, 1).findViewById(R.id.gridView);
		// Grid position 4 is expected to be stored as icon_5 and sent to the cloud as icon_5.png,
		// as asserted below.
		icons.performItemClick(null, 4, 4);
		add.findViewById(R.id.button1).performClick();
		waitUntil(add::isFinishing);

		ControlItem bath = storedRoom(this, home, "Bath");
		assertEquals("icon_5", bath.getResourceName());
		CloudServer.Room inCloud = cloud.getSmartHome(home.getSmartHomeUUID()).getRoom(bath.getRoomUUID());
		assertEquals("Bath", inCloud.getName());
		assertEquals("icon_5.png", inCloud.getIconUrl());
		// receiveResult delivers RESULT_OK to HomeActivity as if the add screen returned, after
		// which the page shows two groups.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		waitUntil(() -> roomList(rooms).getExpandableListAdapter().getGroupCount() == 2);
	}

	// Job 14
	@Test
	public void roomIsRenamedAndDeletedFromTheRoomList() throws Exception {
		SmartHome home = homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), "Hall", device(LAMP, 3, "Spot"));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		openRoomsPage(activity);
		String kitchenUUID = storedRoom(this, home, "Kitchen").getRoomUUID();

		RoomAddActivity edit = editRoom(activity, "Kitchen");
		((EditText) formRow(roomForm(edit), 0).findViewById(R.id.editText)).setText("Diner");
		edit.findViewById(R.id.button1).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("Diner", cloud.getSmartHome(home.getSmartHomeUUID()).getRoom(kitchenUUID).getName());
		// Renaming keeps the room's uuid, both in the cloud and in the database.
		assertEquals(kitchenUUID, storedRoom(this, home, "Diner").getRoomUUID());
		assertEquals(2, dataManager().getRooms(home).size());

		RoomAddActivity delete = editRoom(activity, "Hall");
		// Group 2 of the form holds the delete button; tapping it deletes Hall.
		formRow(roomForm(delete), 2).findViewById(R.id.button).performClick();
		waitUntil(delete::isFinishing);
		assertEquals(1, cloud.getSmartHome(home.getSmartHomeUUID()).getRooms().size());
		assertNull(storedRoom(this, home, "Hall"));
		// Hall's device Spot goes with its room, leaving only Ceiling stored.
		assertEquals(1, dataManager().getControlItems(home).size());
	}

	private static void touch(View root, int action, float x, float y) {
		// The event's down time and event time are both now, with no meta state.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Lets the views' animations finish: they post themselves until their time is up, so the clock
	 * moves on before the looper runs.
	 */
	private static void settle() {
		// Each call moves the clock one second before idling, so animations that repost themselves
		// reach their end.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put on one view, held, moved in steps onto another and lifted there. */
	static void drag(View from, View onto) {
		View root = from.getRootView();
		int[] start = new int[2];
		int[] end = new int[2];
		from.getLocationOnScreen(start);
		onto.getLocationOnScreen(end);
		// The finger lands 5 pixels inside each view's top-left corner; the two settles after the
		// press hold it long enough before moving.
		touch(root, MotionEvent.ACTION_DOWN, start[0] + 5, start[1] + 5);
		settle();
		settle();
		// Ten moves cover the distance in equal parts: from y=200 to y=0, step 3 is at 205 -
		// 200*3/10 = 145.
		for (int step = 1; step <= 10; step++) {
			touch(root, MotionEvent.ACTION_MOVE, start[0] + 5 + (end[0] - start[0]) * step / 10f,
					start[1] + 5 + (end[1] - start[1]) * step / 10f);
			settle();
		}
		touch(root, MotionEvent.ACTION_UP, end[0] + 5, end[1] + 5);
		settle();
	}

	// Job 15
	@Test
	public void roomsAreReorderedByDrag() throws Exception {
		SmartHome home = homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), "Hall", device(LAMP, 3, "Spot"),
				"Bath", device(SOCKET, 4, "Heater"));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		openRoomsPage(activity);
		activity.findViewById(R.id.imageButton2).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		RoomSortActivity sort = Robolectric.buildActivity(RoomSortActivity.class, started).setup().get();
		ListView list = (ListView) sort.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
		// Drags the third row's handle (Bath) onto the first row's, so Bath goes ahead of Kitchen
		// and Hall.
		drag(list.getChildAt(2).findViewById(R.id.imageView), list.getChildAt(0).findViewById(R.id.imageView));
		sort.findViewById(R.id.imageButton2).performClick();
		// Tapping imageButton2 saves the order and finishes the screen at once, with no wait
		// needed.
		assertTrue(sort.isFinishing());
		List<String> names = new ArrayList<String>();
		for (ControlItem room : dataManager().getRooms(home))
			names.add(room.getName());
		assertEquals(Arrays.asList("Bath", "Kitchen", "Hall"), names);
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		ExpandableListView rooms = roomList(activity.getAdapter().getRoomListFragment());
		// Group 0 of the page's list becomes Bath once the returned result reloads the rooms.
		waitUntil(() -> "Bath".equals(((ControlItem) rooms.getExpandableListAdapter().getGroup(0)).getName()));
	}

	@Test
	public void roomWithoutNameIsRefused() throws Exception {
		// The cloud's request count is taken first; the refused rooms must add no request to it.
		int requests = cloud.getRequests().size();
		// The first screen taps Done before its form loads, while the loaders are held; the test
		// continues only if that throws nothing.
		whileLoading(() -> {
			RoomAddActivity early = Robolectric.buildActivity(RoomAddActivity.class).setup().get();
			early.findViewById(R.id.button1).performClick();
			return null;
		});
		RoomAddActivity add = Robolectric.buildActivity(RoomAddActivity.class).setup().get();
		roomForm(add);
		add.findViewById(R.id.button1).performClick();
		// idle runs the main looper so the refusal toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(add.getString(R.string.pls_enter_room_name), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(requests, cloud.getRequests().size());
	}

	/** Rooms whose cloud room was deleted behind the app's back, e.g. from another phone. */
	@Test
	public void roomGoneFromTheCloudIsNotRenamedButStillDeleted() throws Exception {
		SmartHome home = homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), "Hall", device(LAMP, 3, "Spot"));
		ControlItem hall = storedRoom(this, home, "Hall");
		// Deletes Hall only in the cloud; the database still has it, so the page still lists it.
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CasaControlService.class)
				.deleteRoom(home, hall);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		openRoomsPage(activity);

		RoomAddActivity rename = editRoom(activity, "Hall");
		((EditText) formRow(roomForm(rename), 0).findViewById(R.id.editText)).setText("Lobby");
		rename.findViewById(R.id.button1).performClick();
		// Renaming a room the cloud no longer has ends in an "Error!" toast; the screen stays open
		// and the stored name is unchanged.
		waitUntil(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rename.isFinishing());
		assertNotNull(storedRoom(this, home, "Hall"));

		RoomAddActivity delete = editRoom(activity, "Hall");
		formRow(roomForm(delete), 2).findViewById(R.id.button).performClick();
		// Deleting still succeeds, removing the stored room and its device Spot.
		waitUntil(delete::isFinishing);
		assertNull(storedRoom(this, home, "Hall"));
		assertEquals(1, dataManager().getControlItems(home).size());
	}
}
