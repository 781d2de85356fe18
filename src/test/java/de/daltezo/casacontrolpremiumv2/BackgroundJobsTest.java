/*
 * Runs the app under Robolectric through its background work: the status alarm that checks whether
 * the gateway answers, SyncService copying cloud rooms and devices into the local store,
 * GCMIntentService turning registrations and push messages into syncs or notifications, and
 * leaving the home screen with the back key. Each test builds activities and services by hand,
 * changes data through CasaControlService or intents, then polls with waitUntil until the
 * asynchronous result shows. The gateway and cloud servers and the data manager come from
 * JobTestCase. Rooms created in the cloud are listed in cloudRooms and deleted after each test,
 * because the cloud server outlives one test.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.schedule.SyncService;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import roboguice.RoboGuice;
import standin.CloudServer;
import standin.GatewayServer;

/** Jobs 2 to 5: gateway status, cloud sync, push messages, leaving with back. */
public class BackgroundJobsTest extends JobTestCase {

	// ---- job 2: gateway status ----------------------------------------------------------------

	@Test
	public void statusAlarmShowsWhetherTheGatewayAnswers() throws Exception {
		// The gateway is stopped first, so the alarm must report it unreachable (the checked
		// image). A server restarted on the same port must then bring back the default image.
		addGateway("Flat");
		HomeActivity activity = openHome();
		// The port is kept so the new server listens where the stored home already points.
		int port = gateway.port();

		gateway.stop();
		fireStatusAlarm();
		waitUntil(() -> statusImage(activity) == R.drawable.check_btn_cheked);

		// The new server has the same serial, so it answers as the home that was added.
		gateway = new GatewayServer(SERIAL, "LONG" + SERIAL).start(port);
		fireStatusAlarm();
		waitUntil(() -> statusImage(activity) == R.drawable.check_btn_default);
		// The answering check reached the gateway as a request for /home.asp.
		assertTrue(gateway.getRequests().toString().contains("/home.asp"));
	}

	@Test
	public void statusWithoutAGatewayShowsNotReachable() throws Exception {
		// No gateway has been added, yet the alarm must still run and show the not-reachable
		// image.
		HomeActivity activity = openHome();
		fireStatusAlarm();
		waitUntil(() -> statusImage(activity) == R.drawable.check_btn_cheked);
	}

	// ---- job 3: cloud sync --------------------------------------------------------------------

	@Test
	public void syncStoresCloudRoomsAndRefreshesTheHomePage() throws Exception {
		SmartHome home = addGateway("Flat");
		HomeActivity activity = openHome();
		// The room and lamp exist only in the cloud, so they can reach the local store and the
		// home tiles only through the sync.
		ControlItem room = cloudRoom(home, "Sync kitchen");
		cloudLamp(home, room, "Sync lamp", 41);

		startSync(syncIntent(home.getSmartHomeUUID()));

		// Only the lamp is waited for. The room check after it runs at once, so the sync must have
		// stored the rooms by the time the lamp shows.
		waitUntil(() -> names(dataManager().getControlItems(home)).contains("Sync lamp"));
		assertTrue(names(dataManager().getRooms(home)).contains("Sync kitchen"));
		waitUntil(() -> homeTiles(activity).contains("Sync kitchen"));
	}

	@Test
	public void syncUpdatesKeptDevicesInPlaceAndDropsDevicesGoneFromTheCloud() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = cloudRoom(home, "Merge room");
		ControlItem kept = cloudLamp(home, room, "Kept lamp", 42);
		ControlItem gone = cloudLamp(home, room, "Gone lamp", 43);
		startSync(syncIntent(home.getSmartHomeUUID()));
		waitUntil(() -> names(dataManager().getControlItems(home)).contains("Gone lamp"));
		// This is the database id of the stored row; the second sync must keep it for the renamed
		// lamp.
		long keptDbId = device(home, "Kept lamp").getDbId();

		// These changes are made in the cloud only. The next sync must rename the kept lamp in
		// place, move it to the other room and drop the deleted lamp.
		kept.setName("Renamed lamp");
		kept.setRoomUUID(cloudRoom(home, "Other room").getRoomUUID()); // moved there as well
		service().createOrUpdateDevice(home, kept);
		service().deleteDevice(home, gone);
		startSync(syncIntent(home.getSmartHomeUUID()));

		waitUntil(() -> !names(dataManager().getControlItems(home)).contains("Gone lamp"));
		// An equal dbId shows the row was updated rather than deleted and inserted again.
		assertEquals(keptDbId, device(home, "Renamed lamp").getDbId());
		assertNull(device(home, "Kept lamp"));
		// The room link is compared with the local id of the stored Other room. The sync must
		// therefore turn the cloud room UUID into the local room id.
		assertEquals(RoomsJobsTest.storedRoom(this, home, "Other room").getId(), device(home, "Renamed lamp").getRoomId());
	}

	/** A start naming no stored home syncs nothing, also after one that named a home. */
	@Test
	public void startForAnUnknownHomeSyncsNoEarlierOne() throws Exception {
		SmartHome home = addGateway("Flat");
		cloudRoom(home, "First room");
		// One service instance gets both starts, with start ids 1 and 2. Anything kept from the
		// first start is still there when the second start arrives.
		ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class,
				syncIntent(home.getSmartHomeUUID())).create().startCommand(0, 1);
		waitUntil(() -> RoomsJobsTest.storedRoom(this, home, "First room") != null);

		cloudRoom(home, "Later room");
		// unknown-home matches no stored home.
		sync.withIntent(syncIntent("unknown-home")).startCommand(0, 2);
		// Waiting cannot show that something never happens. The test sleeps a second and runs
		// pending main-looper work, then checks that Later room was never stored.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RoomsJobsTest.storedRoom(this, home, "Later room"));
	}

	@Test
	public void syncJoinsTheTwoChannelsOfADoubleSocket() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = cloudRoom(home, "Double room");
		// Both channels have type 5 and share socket id 44; the second channel, id 45, is on.
		cloudDevice(home, room, "Double socket", 44, 5, 44, false);
		cloudDevice(home, room, "Double socket 2", 45, 5, 44, true);

		startSync(syncIntent(home.getSmartHomeUUID()));

		waitUntil(() -> device(home, "Double socket") != null);
		ControlItem socket = device(home, "Double socket");
		// After the sync one stored item holds both channels: the second channel's id and on state
		// sit in id2 and onOffValue2, and no item named Double socket 2 remains.
		assertEquals(45, socket.getId2());
		assertTrue(socket.isOnOffValue2());
		assertNull(device(home, "Double socket 2"));
	}

	// ---- job 4: push message ------------------------------------------------------------------

	@Test
	public void pushMessageSyncsTheNamedHomeWithTheRegisteredToken() throws Exception {
		SmartHome home = addGateway("Flat");
		cloudRoom(home, "Push hall");
		// nanoTime makes the token differ from those of other tests sharing the cloud server.
		String token = "token-" + System.nanoTime();
		// The registration intent must store the token as the GCM registration id in the
		// preferences.
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
		assertEquals(token, PreferenceUtils.getGcmRegId());

		// Services started earlier are cleared, so getNextStartedService returns the one this push
		// starts.
		shadowOf(app()).clearStartedServices();
		gcm(push(new JSONObject().put("smarthomeId", home.getSmartHomeUUID()).toString()));
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		// Under Robolectric a started service is only recorded, so the test runs it itself with
		// startSync.
		startSync(started);

		waitUntil(() -> names(dataManager().getRooms(home)).contains("Push hall"));
		// The sync must register the token with the cloud home, and the last cloud request must
		// carry it as its device token.
		assertTrue(cloud.getSmartHome(home.getSmartHomeUUID()).getTokens().contains(token));
		List<CloudServer.Request> requests = cloud.getRequests();
		assertEquals(token, requests.get(requests.size() - 1).deviceToken);
	}

	@Test
	public void pushWithoutAHomeIdStartsNoSync() throws Exception {
		shadowOf(app()).clearStartedServices();
		// Neither a JSON object without smarthomeId nor text that is not JSON may start a sync.
		gcm(push("{}"));
		gcm(push("not json"));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void deletedMessagesRaiseANotification() throws Exception {
		// The total_deleted count of 3 has to appear in the notification text.
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		assertTrue(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.startsWith("The server deleted 3 pending messages"));
	}

	// ---- job 5: double back -------------------------------------------------------------------

	@Test
	public void secondBackWithinThreeSecondsLeavesHome() throws Exception {
		HomeActivity activity = openHome();
		pressBack(activity);
		// The first back only shows the for_exit toast and leaves the activity running.
		assertEquals(app().getString(R.string.for_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterThreeSecondsOnlyWarnsAgain() throws Exception {
		HomeActivity activity = openHome();
		pressBack(activity);
		// 3100 ms of main-looper time pass, just over the three seconds, so the second back counts
		// as a first one again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		pressBack(activity);
		assertFalse(activity.isFinishing());
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** Rooms this test put into the cloud stand-in, which all tests of the JVM share. */
	private final List<Object[]> cloudRooms = new ArrayList<Object[]>();

	/**
	 * Each room cloudRoom created is deleted through the cloud service, with its home, in creation
	 * order. Each list entry pairs the SmartHome at index 0 with the room at index 1.
	 */
	@After
	public void removeCloudRooms() throws Exception {
		for (Object[] homeAndRoom : cloudRooms)
			service().deleteRoom((SmartHome) homeAndRoom[0], (ControlItem) homeAndRoom[1]);
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private CasaControlService service() {
		// This is the instance the application's RoboGuice injector hands out, so the test and the
		// app use the same service setup.
		return RoboGuice.getInjector(app()).getInstance(CasaControlService.class);
	}

	private HomeActivity openHome() throws Exception {
		// setup takes the activity through create, start and resume. The wait then holds until the
		// pager's selected page is the HomeFragment.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> activity.getAdapter().getSelected() instanceof HomeFragment);
		return activity;
	}

	private void pressBack(HomeActivity activity) {
		// A whole key press is sent, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Fires the repeating alarm the application set for ScheduleServiceReceiver. */
	private void fireStatusAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// peekNextScheduledAlarm gives the earliest scheduled alarm, so this depends on the status
		// alarm being that one.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
	}

	private int statusImage(HomeActivity activity) {
		// getCreatedFromResId tells which drawable resource the status button's background was
		// loaded from.
		return shadowOf(activity.getSupportActionBar().getCustomView().findViewById(R.id.imageButton2)
				.getBackground()).getCreatedFromResId();
	}

	private List<String> homeTiles(HomeActivity activity) {
		ListAdapter adapter = ((android.widget.GridView) activity.getAdapter().getHomeFragment().getView()
				.findViewById(R.id.homeGridView)).getAdapter();
		List<String> names = new ArrayList<String>();
		// An adapter that is not set yet gives an empty list, so waitUntil keeps polling instead
		// of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((ControlItem) adapter.getItem(i)).getName());
		return names;
	}

	private ControlItem cloudRoom(SmartHome home, String name) throws Exception {
		ControlItem room = new ControlItem(name);
		room.setResourceName("icon_1");
		// The room is recorded before the cloud call, so it is on the clean-up list even if
		// creation throws.
		cloudRooms.add(new Object[] { home, room });
		return service().createOrUpdateRoom(home, room);
	}

	private ControlItem cloudLamp(SmartHome home, ControlItem room, String name, int id) throws Exception {
		// A lamp here is a device of type 1 on socket 0 that is switched off.
		return cloudDevice(home, room, name, id, 1, 0, false);
	}

	private ControlItem cloudDevice(SmartHome home, ControlItem room, String name, int id, int type, int socketId,
			boolean on) throws Exception {
		ControlItem device = new ControlItem(name);
		device.setId(id);
		device.setDeviceTypeId(type);
		device.setSocketId(socketId);
		device.setOnOffValue(on);
		device.setRoomUUID(room.getRoomUUID());
		return service().createOrUpdateDevice(home, device);
	}

	private Intent syncIntent(String smartHomeUUID) {
		// SyncService finds the home to sync through the smartHomeUUID extra.
		return new Intent(app(), SyncService.class).putExtra("smartHomeUUID", smartHomeUUID);
	}

	private void startSync(Intent intent) {
		// Each call builds a new service instance and gives it start id 1.
		Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
	}

	private Intent push(String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
	}

	private void gcm(Intent intent) {
		// handleIntent runs onHandleIntent on the calling thread, so the intent's effects can be
		// checked as soon as gcm returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private ControlItem device(SmartHome home, String name) {
		// Returns null when no stored item has that name, which the assertNull checks rely on.
		return named(dataManager().getControlItems(home), name);
	}
}
