/*
 * Drives the Devices tab and the device form under Robolectric against local gateway and cloud
 * servers. Rooms and devices are seeded through CasaControlService and the data manager. Then
 * HomeActivity or DeviceAddActivity is opened, views are found by id or text and tapped, and
 * waitUntil polls until gateway commands, cloud records and stored items agree. Helpers such as
 * tileShown, choose and typeName expand a list group and lay it out before searching, because the
 * children of a collapsed or unmeasured group are not there to find. The started field carries the
 * edit screen's intent from openEdit to the later receiveResult calls that hand the result back to
 * HomeActivity.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.CategoryUpdate;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.DeviceListAdapter;
import de.daltezo.casacontrolpremiumv2.home.Events;
import de.daltezo.casacontrolpremiumv2.ui.DeviceAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.GraphViewActivity;
import de.daltezo.casacontrolpremiumv2.ui.service.ThermostatCreateTask;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.TimeUtils;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;
import de.daltezo.casacontrolpremiumv2.widget.graphview.LineGraphView;
import roboguice.RoboGuice;
import standin.CloudServer;
import standin.GatewayServer;

/**
 * Jobs 16 to 22, the Devices tab. The cloud stand-in lives as long as the JVM, so each test first
 * drops the cloud's smart home of SERIAL; devices are found by name, and the ids the cloud
 * generates are read from the stored items.
 */
public class DevicesJobsTest extends JobTestCase {

	/**
	 * This is the gateway id of the seeded energy meter, also used as its key in the meter maps
	 * given to the gateway.
	 */
	private static final int METER_ID = 0x30;

	/** The intent of the screen a tap on the Devices page started last. */
	private Intent started;

	/** Starts each test from a gateway the cloud doesn't know yet: no devices of other tests. */
	@Before
	public void forgetEarlierGateway() throws Exception {
		// Only the UUID is set on the SmartHome handed to deleteSmartHome; it is read from the
		// cloud's record for SERIAL.
		CloudServer.Home earlier = cloud.getSmartHomeBySerialNumber(SERIAL);
		if (earlier != null) {
			SmartHome smartHome = new SmartHome();
			smartHome.setSmartHomeUUID(earlier.getUuid());
			service().deleteSmartHome(smartHome);
		}
	}

	// --- job 16

	@Test
	public void devicesPageShowsCategoriesAndUpdateReadsTheMeter() throws Exception {
		// metersFrom with equal bounds makes exactly one meter, with 0.25 kWh in its last hour.
		restartGateway(metersFrom(METER_ID, METER_ID, 0.25));
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Kitchen");
		ControlItem meter = seedDevice(home, room, 7, METER_ID, "Meter");
		seedDevice(home, room, 1, 0x31, "Lamp");

		HomeActivity activity = openDevicesPage();
		assertTrue(tileShown(activity, R.string.lampe, "Lamp"));
		assertTrue(tileShown(activity, R.string.energy_meter, "Meter"));
		ExpandableListView list = deviceList(activity);
		// The update button of the energy meter category row starts the refresh that reads the
		// meter from the gateway.
		groupRow(list, group(list, R.string.energy_meter)).findViewById(R.id.llUpdate).performClick();
		CloudServer.Device inCloud = cloudDevice(home, meter.getDeviceUUID());
		waitUntil(inCloud::hasDetail);
		// A reading of 0.25 kWh over one hour is shown on the tile as 250.00W.
		waitUntil(() -> "250.00W".equals(text(tile(list, "Meter"), R.id.tvTarget)));
		// The cloud stores twice the reading: 250 becomes 500.00, just as 125.5 becomes 251.00
		// further down.
		assertEquals("500.00", inCloud.getTempValue());
		assertEquals(250.0, stored(home, "Meter").getEnergyMeterValue(), 0.001);
		// The refresh also records a CategoryUpdate for the energy meter category.
		assertTrue(dataManager().getCategoryUpdateMap(home).containsKey(DeviceUtils.CATEGORY_ENERGY_METER));

		// a phone set to German writes decimal commas, the cloud still gets a decimal point
		Locale language = Locale.getDefault();
		// Locale.setDefault changes number formatting for the whole JVM, so finally restores it
		// for the tests that follow.
		Locale.setDefault(Locale.GERMANY);
		try {
			meter.setEnergyMeterValue(125.5);
			service().updateEnergyMeterDetail(meter);
		} finally {
			Locale.setDefault(language);
		}
		// With the German locale, 125.5 would be written as 125,5; the cloud must still get 251.00
		// with a decimal point.
		assertEquals("251.00", inCloud.getTempValue());
	}

	/** A row the list took for another category while the refresh ran shows that category still. */
	@Test
	public void refreshLeavesARowThatNowShowsAnotherCategoryAlone() throws Exception {
		restartGateway(metersFrom(METER_ID, METER_ID, 0.25));
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Kitchen");
		seedDevice(home, room, 7, METER_ID, "Meter");
		seedDevice(home, room, 1, 0x31, "Lamp");
		// A lamps update stamped 1500000000000 ms gives the lamps row a known date and hour to
		// check against.
		CategoryUpdate lampsUpdate = new CategoryUpdate();
		lampsUpdate.setCategoryId(DeviceUtils.CATEGORY_LAMPE);
		lampsUpdate.setLastUpdated(1500000000000L);
		dataManager().storeCategoryUpdate(home, lampsUpdate);
		ExpandableListView list = deviceList(openDevicesPage());
		DeviceListAdapter adapter = (DeviceListAdapter) list.getExpandableListAdapter();

		// The row is built directly by the adapter, outside the list, so the test alone decides
		// when it is reused.
		View row = adapter.getGroupView(group(list, R.string.energy_meter), false, null, list);
		row.findViewById(R.id.llUpdate).performClick();
		// Passing row as the convertView makes the adapter rebind it to the lamps group while the
		// meter refresh is still running. When that refresh ends it must not write the meter's
		// time into the row.
		adapter.getGroupView(group(list, R.string.lampe), false, row, list); // recycled for the lamps
		waitUntil(() -> dataManager().getCategoryUpdateMap(home).containsKey(DeviceUtils.CATEGORY_ENERGY_METER));
		// The reused row still shows the lamps' stamp, not the time of the meter refresh.
		assertEquals(TimeUtils.shortDateFormat(1500000000000L), text(row, R.id.tvDate));
		assertEquals(TimeUtils.hourFormat(1500000000000L), text(row, R.id.tvHour));
	}

	/** Messages of today show their hour, of yesterday a label; others, even on the same day of the month, their date. */
	@Test
	public void messageTimesNameOnlyTodayAndYesterday() {
		long now = System.currentTimeMillis();
		Calendar monthAgo = Calendar.getInstance();
		// One month back the day of the month equals today's, and it must still be shown as a date
		// rather than as today.
		monthAgo.add(Calendar.MONTH, -1);
		assertEquals(TimeUtils.hourFormat(now), TimeUtils.fullDateFormatMessage(now));
		assertEquals(TimeUtils.fullDateFormat(monthAgo.getTimeInMillis()),
				TimeUtils.fullDateFormatMessage(monthAgo.getTimeInMillis()));
		assertEquals(TimeUtils.fullDateFormat(monthAgo.getTimeInMillis()),
				TimeUtils.fullDateFormat2(monthAgo.getTimeInMillis()));
		// Going one more day back checks a date that matches neither today nor yesterday.
		monthAgo.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(TimeUtils.fullDateFormat(monthAgo.getTimeInMillis()),
				TimeUtils.fullDateFormat2(monthAgo.getTimeInMillis()));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday's text ends with a comma, a space and the hour.
		assertTrue(TimeUtils.fullDateFormat2(yesterday.getTimeInMillis()).endsWith(", " + TimeUtils.hourFormat(yesterday.getTimeInMillis())));
	}

	@Test
	public void updateReadsTheThermostatsTemperature() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Bed");
		// Type 6 is shown in the thermostat category; pairThermostat then makes the gateway know
		// id 0x38.
		ControlItem thermostat = seedDevice(home, room, 6, 0x38, "Heater");
		service().pairThermostat(home, thermostat);
		// turned by hand on the thermostat: 18.5 degrees, semi-comfort
		ControlItem turned = new ControlItem();
		turned.setId(0x38);
		turned.setThermostatValue(37);
		turned.setPresetStatus(3);
		// The override reaches only the gateway. The stored item keeps the seed value 40, shown as
		// 20°, because values are half degrees: 40 / 2 = 20.
		service().overrideThermostatMode(home, turned);
		HomeActivity activity = openDevicesPage();
		assertTrue(tileShown(activity, R.string.thermostat, "Heater"));
		assertEquals("20\u00B0", text(tile(deviceList(activity), "Heater"), R.id.tvTemp));

		ExpandableListView list = deviceList(activity);
		groupRow(list, group(list, R.string.thermostat)).findViewById(R.id.llUpdate).performClick();
		waitUntil(() -> "18.5\u00B0".equals(text(tile(list, "Heater"), R.id.tvTemp)));
		// After the refresh the stored value and preset follow the gateway: 37 half degrees, shown
		// as 18.5°, with preset 3.
		waitUntil(() -> stored(home, "Heater").getThermostatValue() == 37);
		assertEquals(3, stored(home, "Heater").getPresetStatus());
		// The cloud gets the raw half-degree value, 37, not 18.5.
		assertEquals(37L, cloudDevice(home, thermostat.getDeviceUUID()).getTempValue());
		// the readings are dated by the gateway's clock
		LocalDateTime clock = gateway.getClock();
		Calendar hubDate = service().getSmartHomeDate(home);
		assertEquals(clock.getYear(), hubDate.get(Calendar.YEAR));
		// Calendar counts months from 0 and LocalDateTime from 1, hence the minus one.
		assertEquals(clock.getMonthValue() - 1, hubDate.get(Calendar.MONTH));
	}

	// --- job 17

	@Test
	public void addedLampIsPairedOnTheGatewayAndCreatedInTheCloud() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Hall");
		HomeActivity activity = openDevicesPage();
		// The imageButton on the Devices page's action bar starts the add form.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		DeviceAddActivity add = openForm(intent);
		typeName(add, "Desk lamp");
		choose(add, 3, "Hall");
		add.findViewById(R.id.pair_button).performClick();
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Desk lamp");
		assertEquals(DeviceUtils.D_NX5064, stored.getDeviceTypeId());
		// %02x writes the generated id as two lowercase hex digits. The gateway must receive the
		// command ending 11, then the one ending 12, and the pair again, in that order.
		String command = String.format(":02:%02x:00:", stored.getId());
		assertEquals(Arrays.asList(command + "11", command + "12", command + "11", command + "12"), gateway.getCommands());
		CloudServer.Device inCloud = cloudDevice(home, stored.getDeviceUUID());
		assertEquals("Desk lamp", inCloud.getName());
		assertEquals(stored.getId(), inCloud.getDeviceId());

		// The form's finish is handed to HomeActivity by hand as RESULT_OK; the page must then
		// reload and show the new tile.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> tileShown(activity, R.string.lampe, "Desk lamp"));
	}

	@Test
	public void addingADeviceNeedsAGateway() throws Exception {
		// No gateway has been added, so the add button must start nothing and only toast
		// please_add_base_station.
		HomeActivity activity = openDevicesPage();
		activity.getSupportActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.please_add_base_station), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formRefusesADeviceWithoutNameOrRoom() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Hall");
		// The pair button is also tapped on a form created inside whileLoading. Like the taps
		// below, that tap must send nothing to the gateway, as the empty command list at the end
		// shows.
		whileLoading(() -> {
			DeviceAddActivity early = Robolectric.buildActivity(DeviceAddActivity.class, addIntent()).setup().get();
			early.findViewById(R.id.pair_button).performClick();
			return null;
		});
		DeviceAddActivity add = openForm(addIntent());
		add.findViewById(R.id.pair_button).performClick();
		// The name is checked first: with no name the room is never asked for, and with a name but
		// no room the room toast follows.
		assertEquals(add.getString(R.string.pls_enter_device_name), ShadowToast.getTextOfLatestToast());
		typeName(add, "Desk lamp");
		add.findViewById(R.id.pair_button).performClick();
		assertEquals(add.getString(R.string.pls_select_room), ShadowToast.getTextOfLatestToast());
		assertTrue(gateway.getCommands().isEmpty());
		assertFalse(add.isFinishing());
	}

	/** The type list, looked at for the lamps and closed again, follows a change of category. */
	@Test
	public void changedCategoryTakesItsFirstDeviceType() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Hall");
		DeviceAddActivity add = openForm(addIntent());
		// The type group is expanded and laid out while the form still shows the lamps, so the
		// lamp type list is built before the category changes.
		form(add).expandGroup(1);
		layout(add);
		form(add).collapseGroup(1);
		// Choosing sockets must replace the type with the sockets' first type, D_NX5063, even
		// though a lamp type list was built.
		choose(add, 0, add.getString(R.string.steckdosen));
		typeName(add, "Plug");
		choose(add, 3, "Hall");
		add.findViewById(R.id.pair_button).performClick();
		waitUntil(add::isFinishing);
		assertEquals(DeviceUtils.D_NX5063, stored(home, "Plug").getDeviceTypeId());
	}

	@Test
	public void addedDoubleSocketGetsASecondIdPairedAndCreated() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Hall");
		DeviceAddActivity add = openForm(addIntent());
		choose(add, 0, add.getString(R.string.steckdosen));
		// This type text picks the double socket.
		choose(add, 1, "NX5104 Funk-Doppelsteckdose");
		typeName(add, "Twin");
		choose(add, 3, "Hall");
		add.findViewById(R.id.pair_button).performClick();
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Twin");
		// The second channel gets an id of its own, paired on the gateway with the command ending
		// 12.
		assertNotEquals(stored.getId(), stored.getId2());
		assertTrue(gateway.getCommands().contains(String.format(":02:%02x:00:12", stored.getId2())));
		assertEquals(stored.getId(), cloudDevice(home, stored.getDeviceUUID()).getDeviceId());
		CloudServer.Device second = cloudDevice(home, stored.getDeviceUUID2());
		assertEquals(stored.getId2(), second.getDeviceId());
		// The second cloud record's socket id is the first channel's id, which ties the two
		// records together.
		assertEquals(Integer.valueOf(stored.getId()), second.getSocketId());
	}

	@Test
	public void addedEnergyMeterIsCreatedOnlyOnceItsPairingIsReported() throws Exception {
		// Meters 1 to 64 each read 0.5 kWh, so the gateway has a meter for any id the cloud
		// generates in that range.
		restartGateway(metersFrom(1, 64, 0.5));
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Cellar");
		DeviceAddActivity add = pairThroughForm(R.string.energy_meter, "Mains", "Cellar");
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Mains");
		assertTrue(gateway.getCommands().containsAll(Arrays.asList(String.format(":31:%02x:05:11", stored.getId()),
				String.format(":32:%02x:05", stored.getId()))));
		// 0.5 kWh is stored as 500.0, and the cloud gets twice that, 1000.00.
		assertEquals(500.0, stored.getEnergyMeterValue(), 0.001);
		assertEquals("1000.00", cloudDevice(home, stored.getDeviceUUID()).getTempValue());
	}

	@Test
	public void sensorIsCreatedBeforeItIsPairedInLearningMode() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Porch");
		DeviceAddActivity add = pairThroughForm(R.string.category_sensors, "Front door", "Porch");
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Front door");
		assertEquals(DeviceUtils.D_PX1304, stored.getDeviceTypeId());
		// The gateway must be told the cloud UUID of the home the sensor belongs to.
		assertEquals(home.getSmartHomeUUID(), gateway.getCloudSmartHome());
		assertTrue(gateway.isSensorPaired(stored.getId()));
		CloudServer.Device inCloud = cloudDevice(home, stored.getDeviceUUID());
		assertEquals(stored.getId(), inCloud.getDeviceId());
		assertEquals(10, inCloud.getType());
	}

	@Test
	public void sensorTheGatewayCannotPairGivesItsIdBack() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Porch");
		// The stored home points at the busyGateway server during pairing; finally stops that
		// server whether or not the wait succeeds.
		HttpServer busy = busyGateway();
		try {
			home.setIpAddress("127.0.0.1:" + busy.getAddress().getPort());
			dataManager().storeSmartHome(home);
			DeviceAddActivity add = pairThroughForm(R.string.category_sensors, "Front door", "Porch");
			waitUntil(() -> add.findViewById(R.id.pair_error).getVisibility() == View.VISIBLE);
		} finally {
			busy.stop(0);
		}
		// The path of the last DELETE for a device of this home is kept; it stays null if there is
		// none.
		String released = null;
		for (CloudServer.Request request : cloud.getRequests())
			if (request.toString().startsWith("DELETE /smarthome/rest/smarthome/" + home.getSmartHomeUUID() + "/device/"))
				released = request.path;
		// The path is also the failure message. The released id must be a positive decimal, with
		// deviceType 10, so the generated id went back to the cloud.
		assertTrue(released, released.matches(".*/device/[1-9][0-9]*\\?deviceType=10"));
		assertTrue(dataManager().getControlItems(home).isEmpty());
	}

	// --- job 18

	@Test
	public void addedThermostatIsPairedAndItsClockSetBeforeItIsCreated() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Bath");
		DeviceAddActivity add = pairThroughForm(R.string.thermostat, "Radiator", "Bath");
		// The neutral button of the thermostat pairing alert lets the form go on.
		alert(add.getString(R.string.message_pair_termostat)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Radiator");
		assertTrue(gateway.isThermostatPaired(stored.getId()));
		List<String> commands = gateway.getCommands();
		// indexOf gives -1 for a missing command, so this also fails when :04 is never sent. It is
		// only true when :04 follows this thermostat's :21 command.
		assertTrue(commands.indexOf(":04") > commands.indexOf(String.format(":21:%02x:04:11", stored.getId())));
		// read back from the thermostat: comfort, 22 degrees in half degrees
		assertEquals(44, stored.getThermostatValue());
		assertEquals(4, stored.getPresetStatus());
		assertEquals(4, cloudDevice(home, stored.getDeviceUUID()).getType());
	}

	@Test
	public void thermostatWhoseClockCannotBeSetGivesItsIdBack() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem thermostat = new ControlItem("Radiator");
		thermostat.setDeviceTypeId(6);
		// The id comes from the cloud, which must get it back when the clock cannot be set.
		thermostat.setId(service().generateDeviceId(home, thermostat));
		HttpServer busy = busyGateway();
		List<Exception> failures = new ArrayList<Exception>();
		try {
			home.setIpAddress("127.0.0.1:" + busy.getAddress().getPort());
			// The anonymous subclass records each exception after the task's own handling, so the
			// test can wait for the failure.
			new ThermostatCreateTask(Robolectric.buildActivity(DeviceAddActivity.class).setup().get(), home, thermostat,
					ThermostatCreateTask.THERMOSTAT_TIME_SYNC) {
				@Override
				protected void onException(Exception e) throws RuntimeException {
					super.onException(e);
					failures.add(e);
				}
			}.create();
			// The busy server must stay up until the failure arrives, which is why the wait sits
			// inside the try.
			waitUntil(() -> !failures.isEmpty());
		} finally {
			busy.stop(0);
		}
		// The error code equals THERMOSTAT_TIME_SYNC, the step the task was started at.
		assertEquals(ThermostatCreateTask.THERMOSTAT_TIME_SYNC,
				((SmartHomeException) failures.get(0)).getSmartHomeError().getCode().intValue());
		// An empty list of generated ids shows the id was handed back.
		assertTrue(cloud.getSmartHome(home.getSmartHomeUUID()).getGeneratedIds().isEmpty());
	}

	@Test
	public void addedShutterLearnsUpThenDownBeforeItIsCreated() throws Exception {
		SmartHome home = addGateway("Flat");
		seedRoom(home, "Study");
		DeviceAddActivity add = pairThroughForm(R.string.category_shutters, "Blind", "Study");
		// Up must be confirmed before down; each confirmation sends one learn command, ending 11
		// and then 12.
		alert(add.getString(R.string.message_pair_shutters_up)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		alert(add.getString(R.string.message_pair_shutters_down)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(add::isFinishing);

		ControlItem stored = stored(home, "Blind");
		String learn = String.format(":03:%02x:08:", stored.getId());
		assertEquals(Arrays.asList(learn + "11", learn + "12"), gateway.getCommands());
		CloudServer.Device inCloud = cloudDevice(home, stored.getDeviceUUID());
		assertEquals(8, inCloud.getType());
		assertEquals(stored.getId(), inCloud.getDeviceId());
	}

	// --- job 19

	@Test
	public void editedDeviceIsRenamedAndDeletedDeviceIsGone() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Hall");
		ControlItem lamp = seedDevice(home, room, 1, 0x32, "Old lamp");
		HomeActivity activity = openDevicesPage();
		DeviceAddActivity edit = openEdit(activity, R.string.lampe, "Old lamp");
		typeName(edit, "Floor lamp");
		// button1 on the edit screen's action bar saves the changes.
		edit.getSupportActionBar().getCustomView().findViewById(R.id.button1).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("Floor lamp", cloudDevice(home, lamp.getDeviceUUID()).getName());
		// The same dbId shows the rename updated the stored row in place.
		assertEquals(lamp.getDbId(), stored(home, "Floor lamp").getDbId());

		// started is the edit intent that openEdit kept.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		waitUntil(() -> tileShown(activity, R.string.lampe, "Floor lamp"));
		DeviceAddActivity delete = openEdit(activity, R.string.lampe, "Floor lamp");
		// For a lamp the delete button is in group 4; for the thermostat below it is in group 5.
		form(delete).expandGroup(4);
		layout(delete);
		form(delete).findViewById(R.id.button).performClick();
		waitUntil(delete::isFinishing);
		assertNull(cloud.getSmartHome(home.getSmartHomeUUID()).getDevice(lamp.getDeviceUUID()));
		assertTrue(dataManager().getControlItems(home).isEmpty());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		// group returns -1 once the lamps category has no devices and is no longer listed.
		waitUntil(() -> group(deviceList(activity), R.string.lampe) < 0);
	}

	@Test
	public void deletingAThermostatUnpairsItAndADoubleSocketLosesBothRecords() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Hall");
		ControlItem thermostat = seedDevice(home, room, 6, 0x39, "Heater");
		service().pairThermostat(home, thermostat);
		// Type 5 is a double device, so seedDevice also creates the second channel's cloud record.
		ControlItem twin = seedDevice(home, room, 5, 0x3a, "Twin");
		HomeActivity activity = openDevicesPage();

		DeviceAddActivity edit = openEdit(activity, R.string.thermostat, "Heater");
		form(edit).expandGroup(5);
		layout(edit);
		form(edit).findViewById(R.id.button).performClick();
		waitUntil(edit::isFinishing);
		assertFalse(gateway.isThermostatPaired(0x39));
		assertNull(cloud.getSmartHome(home.getSmartHomeUUID()).getDevice(thermostat.getDeviceUUID()));

		edit = openEdit(activity, R.string.steckdosen, "Twin");
		form(edit).expandGroup(4);
		layout(edit);
		form(edit).findViewById(R.id.button).performClick();
		waitUntil(edit::isFinishing);
		// No cloud devices remain, so deleting the twin removed both of its channel records.
		assertTrue(cloud.getSmartHome(home.getSmartHomeUUID()).getDevices().isEmpty());
		assertTrue(dataManager().getControlItems(home).isEmpty());
	}

	@Test
	public void deletingADeviceTheCloudNoLongerKnowsStillRemovesIt() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Hall");
		ControlItem lamp = seedDevice(home, room, 1, 0x3b, "Lamp");
		// The lamp is removed from the cloud but kept in the local store, so the later delete
		// meets a device the cloud no longer knows.
		service().deleteDevice(home, lamp);
		HomeActivity activity = openDevicesPage();
		DeviceAddActivity edit = openEdit(activity, R.string.lampe, "Lamp");
		form(edit).expandGroup(4);
		layout(edit);
		form(edit).findViewById(R.id.button).performClick();
		waitUntil(edit::isFinishing);
		assertTrue(dataManager().getControlItems(home).isEmpty());
	}

	// --- job 20

	@Test
	public void tilesSwitchLampSecondSocketAndShutter() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Living");
		ControlItem lamp = seedDevice(home, room, 1, 0x33, "Lamp");
		ControlItem twin = seedDevice(home, room, 5, 0x34, "Twin");
		// Type 13 is listed under shutters, with up and down buttons on its tile.
		ControlItem shutter = seedDevice(home, room, 13, 0x36, "Blind");
		HomeActivity activity = openDevicesPage();

		assertTrue(tileShown(activity, R.string.lampe, "Lamp"));
		CheckBox lampSwitch = (CheckBox) tile(deviceList(activity), "Lamp").findViewById(R.id.checkBox);
		lampSwitch.performClick();
		// Both the gateway's switch state and the stored item must turn on; the cloud status then
		// reads 1.
		waitUntil(() -> Boolean.TRUE.equals(gateway.getSwitchState(0x33)) && stored(home, "Lamp").isOnOffValue());
		assertEquals(1, cloudDevice(home, lamp.getDeviceUUID()).getStatus());
		lampSwitch.performClick();
		waitUntil(() -> Boolean.FALSE.equals(gateway.getSwitchState(0x33)) && !stored(home, "Lamp").isOnOffValue());
		assertFalse(lampSwitch.isChecked());

		assertTrue(tileShown(activity, R.string.steckdosen, "Twin"));
		// checkBox2 switches the second channel, id 0x35 = 0x34 + 1. The first channel is never
		// sent a state, so the gateway has none for it.
		tile(deviceList(activity), "Twin").findViewById(R.id.checkBox2).performClick();
		waitUntil(() -> Boolean.TRUE.equals(gateway.getSwitchState(0x35)) && stored(home, "Twin").isOnOffValue2());
		assertNull(gateway.getSwitchState(0x34));
		assertEquals(1, cloudDevice(home, twin.getDeviceUUID2()).getStatus());

		assertTrue(tileShown(activity, R.string.category_shutters, "Blind"));
		tile(deviceList(activity), "Blind").findViewById(R.id.btnUp).performClick();
		waitUntil(() -> "up".equals(gateway.getShutterState(shutter.getId())));
		tile(deviceList(activity), "Blind").findViewById(R.id.btnDown).performClick();
		waitUntil(() -> "down".equals(gateway.getShutterState(shutter.getId())));
	}

	@Test
	public void switchTheGatewayRefusesKeepsTheLampsState() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Living");
		ControlItem lamp = seedDevice(home, room, 1, 0x33, "Lamp");
		HttpServer busy = busyGateway();
		try {
			home.setIpAddress("127.0.0.1:" + busy.getAddress().getPort());
			dataManager().storeSmartHome(home);
			HomeActivity activity = openDevicesPage();
			assertTrue(tileShown(activity, R.string.lampe, "Lamp"));
			// The test waits for at least one more cloud request after the tap. Only then does it
			// check that neither the cloud nor the store records the lamp as on.
			int requests = cloud.getRequests().size();
			tile(deviceList(activity), "Lamp").findViewById(R.id.checkBox).performClick();
			waitUntil(() -> cloud.getRequests().size() > requests);
		} finally {
			busy.stop(0);
		}
		assertEquals(0, cloudDevice(home, lamp.getDeviceUUID()).getStatus());
		assertFalse(stored(home, "Lamp").isOnOffValue());
	}

	/** The registry of value events keeps no tile alive that nothing else holds, as a closed screen's. */
	@Test
	public void valueEventsKeepNoTileAlive() throws Exception {
		// The tile is made in a separate method, so no local variable here holds it; only the
		// registry and this weak reference refer to it.
		WeakReference<ControlItemView> tile = new WeakReference<ControlItemView>(registeredTile());
		waitUntil(() -> {
			// gc is asked for on every poll, because a single call need not collect the tile.
			System.gc();
			return tile.get() == null;
		});
	}

	/**
	 * The static method keeps the test instance out of the tile's references.
	 */
	private static ControlItemView registeredTile() {
		ControlItemView tile = new ControlItemView(RuntimeEnvironment.getApplication());
		Events.getInstance().addOnValueChangeListener(1, tile);
		return tile;
	}

	// --- job 21

	@Test
	public void thermostatTemperatureIsSetByWheelAndByPreset() throws Exception {
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Bed");
		ControlItem thermostat = seedDevice(home, room, 6, 0x37, "Heater");
		service().pairThermostat(home, thermostat);
		HomeActivity activity = openDevicesPage();
		assertTrue(tileShown(activity, R.string.thermostat, "Heater"));
		// The seed value 40 shows as 20°.
		assertEquals("20\u00B0", text(tile(deviceList(activity), "Heater"), R.id.tvTemp));

		tile(deviceList(activity), "Heater").findViewById(R.id.ll_target).performClick();
		popupRow(activity.getString(R.string.setting_mannual)).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Each wheel is dragged up one item. The override sent is value 43 with preset 4, shown as
		// 21.5° (43 / 2).
		turnWheel((WheelView) popup.findViewById(R.id.hour), 1);
		turnWheel((WheelView) popup.findViewById(R.id.mins), 1);
		popup.findViewById(R.id.button).performClick();
		waitUntil(() -> gateway.getThermostatOverride(0x37) != null);
		assertArrayEquals(new int[] { 43, 4 }, gateway.getThermostatOverride(0x37));
		waitUntil(() -> stored(home, "Heater").getThermostatValue() == 43);
		assertEquals("21.5\u00B0", text(tile(deviceList(activity), "Heater"), R.id.tvTemp));
		assertEquals(43L, cloudDevice(home, thermostat.getDeviceUUID()).getTempValue());

		tile(deviceList(activity), "Heater").findViewById(R.id.ll_target).performClick();
		popupRow(activity.getString(R.string.setting_auto)).performClick();
		popupRow(activity.getString(R.string.setting_auto)); // the preset list's header
		popupRow(activity.getString(R.string.setting_economic)).performClick();
		// The economic preset sends 32 with preset 2, which shows as 16° (32 / 2), and the cloud's
		// temp index becomes 2.
		waitUntil(() -> Arrays.equals(new int[] { 32, 2 }, gateway.getThermostatOverride(0x37)));
		waitUntil(() -> stored(home, "Heater").getPresetStatus() == 2);
		assertEquals("16\u00B0", text(tile(deviceList(activity), "Heater"), R.id.tvTemp));
		assertEquals("2", cloudDevice(home, thermostat.getDeviceUUID()).getTempIndex());
	}

	// --- job 22

	@Test
	public void energyGraphShowsTheMetersHoursAndDays() throws Exception {
		// hour n back measured n / 10 kWh for the last day, 1 kWh each hour before
		double[] hours = new double[24 * 7];
		// hours[0] is the latest hour, 0.1 kWh, rising to hours[23] at 2.4 kWh; the 144 older
		// hours read 1 kWh each.
		for (int i = 0; i < hours.length; i++)
			hours[i] = i < 24 ? (i + 1) / 10.0 : 1;
		Map<Integer, GatewayServer.Meter> meters = new HashMap<Integer, GatewayServer.Meter>();
		meters.put(METER_ID, new GatewayServer.Meter(100, hours));
		restartGateway(meters);
		SmartHome home = addGateway("Flat");
		ControlItem room = seedRoom(home, "Garage");
		seedDevice(home, room, 7, METER_ID, "Meter");
		HomeActivity activity = openDevicesPage();
		assertTrue(tileShown(activity, R.string.energy_meter, "Meter"));
		// On a meter tile, tapping ivLampe starts the graph screen; it is built from the intent
		// that was started.
		tile(deviceList(activity), "Meter").findViewById(R.id.ivLampe).performClick();
		GraphViewActivity graph = Robolectric.buildActivity(GraphViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();

		// The vertical labels are 1000 times the kWh: over 6 hours the readings 0.1 to 0.6 kWh
		// span 100.00 to 600.00, and the horizontal labels run from 1 to 6.
		assertEquals(Arrays.asList("600.00", "100.00", "1", "6"), graphLabels(graph, 6));
		graph.findViewById(R.id.rb12).performClick();
		assertEquals(Arrays.asList("1200.00", "100.00", "1", "12"), graphLabels(graph, 12));
		graph.findViewById(R.id.rb24).performClick();
		assertEquals(Arrays.asList("2400.00", "100.00", "1", "24"), graphLabels(graph, 24));
		graph.findViewById(R.id.rb7).performClick();
		// For 7 days the latest day sums 0.1 + … + 2.4 = 30 kWh and every older day 24 × 1 = 24
		// kWh, hence 30000.00 at the top and 24000.00 at the bottom.
		assertEquals(Arrays.asList("30000.00", "24000.00", "1", "7"), graphLabels(graph, 7));
		assertTrue(gateway.getCommands().containsAll(Arrays.asList(":35:30:05:18", ":36:30:05:07")));

		// 24 hours, then at once 6 hours: the 24 readings come in last, the 6 hours stay chosen
		int commands = gateway.getCommands().size();
		graph.findViewById(R.id.rb24).performClick();
		graph.findViewById(R.id.rb6).performClick();
		// The wait ends once 30 more gateway commands have been sent, 24 plus 6, and no progress
		// dialog is reported showing.
		waitUntil(() -> gateway.getCommands().size() == commands + 30 && !progressShown());
		// Horizontal labels from 1 to 6 show the six-hour choice held even though the 24-hour
		// readings arrived last.
		assertEquals(Arrays.asList("1", "6"), graphLabels(graph, 6).subList(2, 4));
	}

	// --- helpers

	private void restartGateway(Map<Integer, GatewayServer.Meter> meters) throws Exception {
		gateway.stop();
		// The new gateway server keeps the serial and long serial, so addGateway registers it as
		// the same gateway.
		gateway = new GatewayServer(SERIAL, "LONG" + SERIAL, meters).start(0);
	}

	/** Meters with the ids from first to last that measured kWh in their last hour. */
	private static Map<Integer, GatewayServer.Meter> metersFrom(int first, int last, double kWh) {
		Map<Integer, GatewayServer.Meter> meters = new HashMap<Integer, GatewayServer.Meter>();
		// Both bounds are included: first 1 and last 64 give 64 meters.
		for (int id = first; id <= last; id++)
			meters.put(id, new GatewayServer.Meter(100, kWh));
		return meters;
	}

	private CasaControlService service() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CasaControlService.class);
	}

	private CloudServer.Device cloudDevice(SmartHome home, String uuid) {
		CloudServer.Device device = cloud.getSmartHome(home.getSmartHomeUUID()).getDevice(uuid);
		// Fails with the UUID instead of returning null, so a missing record is reported where it
		// is looked up.
		if (device == null)
			throw new AssertionError("not in the cloud: " + uuid);
		return device;
	}

	/** A room made in the cloud and stored as the room screen stores it. */
	private ControlItem seedRoom(SmartHome home, String name) throws Exception {
		ControlItem room = new ControlItem(name);
		room.setResourceName("icon_2");
		service().createOrUpdateRoom(home, room);
		// The room row is stored with the home's local id as its mcu id, and the row id is written
		// back as the room id, which seedDevice puts on each device.
		room.setMcuId(home.getId());
		room.setId((int) dataManager().storeRoom(room));
		return room;
	}

	/** A device made in the cloud and stored as the device screen stores it; a double one gets id + 1. */
	private ControlItem seedDevice(SmartHome home, ControlItem room, int type, int id, String name) throws Exception {
		ControlItem device = new ControlItem(name);
		device.setDeviceTypeId(type);
		device.setCategoryId(DeviceUtils.getDeviceCategory(type));
		device.setId(id);
		device.setSocketId(id);
		// The value 40 gives seeded thermostats a known start, shown as 20°.
		device.setThermostatValue(40);
		device.setRoomId(room.getId());
		device.setRoomUUID(room.getRoomUUID());
		device.setMcuId(home.getId());
		service().createOrUpdateDevice(home, device);
		// A double device's second channel is its own cloud record, id + 1 on the same socket. The
		// stored item keeps that id and UUID as id2 and deviceUUID2.
		if (DeviceUtils.isDoubleDevice(device)) {
			ControlItem second = new ControlItem(name);
			second.setDeviceTypeId(type);
			second.setId(id + 1);
			second.setSocketId(id);
			second.setRoomUUID(room.getRoomUUID());
			service().createOrUpdateDevice(home, second);
			device.setId2(id + 1);
			device.setDeviceUUID2(second.getDeviceUUID());
		}
		// The device is stored only after the cloud calls, so its row carries the device UUIDs
		// those calls gave it.
		device.setDbId((int) dataManager().storeControlItem(device));
		return device;
	}

	private ControlItem stored(SmartHome home, String name) {
		for (ControlItem item : dataManager().getControlItems(home))
			if (name.equals(item.getName()))
				return item;
		throw new AssertionError("not stored: " + name);
	}

	private HomeActivity openDevicesPage() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Page 0 is the Devices page. The wait covers the fragment, its view and the list adapter,
		// each created later than the one before.
		activity.onPageSelected(0);
		waitUntil(() -> activity.getAdapter().getDeviceListFragment() != null
				&& activity.getAdapter().getDeviceListFragment().getView() != null
				&& deviceList(activity).getExpandableListAdapter() != null);
		return activity;
	}

	private ExpandableListView deviceList(HomeActivity activity) {
		return (ExpandableListView) activity.getAdapter().getDeviceListFragment().getView().findViewById(android.R.id.list);
	}

	/** The position of a category on the Devices page, -1 when it isn't shown. */
	private int group(ExpandableListView list, int name) {
		String text = list.getContext().getString(name);
		DeviceListAdapter adapter = (DeviceListAdapter) list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			if (text.equals(((Category) adapter.getGroup(i)).getName()))
				return i;
		return -1;
	}

	private View groupRow(ExpandableListView list, int group) {
		// The flat position turns the group into a list row index. getChildAt counts only from the
		// first visible row, so the group's row must be on screen.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Whether the Devices page, with that category expanded, shows the device's tile. */
	private boolean tileShown(HomeActivity activity, int category, String name) {
		ExpandableListView list = deviceList(activity);
		int group = group(list, category);
		if (group < 0)
			return false;
		// Expanding and then laying out puts the category's tiles into the view tree, where tile
		// can find them.
		list.expandGroup(group);
		layout(activity);
		return tile(list, name) != null;
	}

	private ControlItemView tile(View root, String name) {
		// The search goes depth first and returns the first tile whose item has that name.
		if (root instanceof ControlItemView && name.equals(((ControlItemView) root).getControlItem().getName()))
			return (ControlItemView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ControlItemView found = tile(((ViewGroup) root).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}

	private Intent addIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), DeviceAddActivity.class);
	}

	private DeviceAddActivity openForm(Intent intent) throws Exception {
		DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
		// The form's list adapter is set some time after setup, so the wait holds until it exists.
		waitUntil(() -> form(add).getExpandableListAdapter() != null);
		return add;
	}

	/** A device of that category, name and room typed into the device form, then the pair button tapped. */
	private DeviceAddActivity pairThroughForm(int category, String name, String room) throws Exception {
		DeviceAddActivity add = openForm(addIntent());
		choose(add, 0, add.getString(category));
		typeName(add, name);
		choose(add, 3, room);
		add.findViewById(R.id.pair_button).performClick();
		return add;
	}

	/** Taps the device's title on the Devices page and opens the edit screen it starts. */
	private DeviceAddActivity openEdit(HomeActivity activity, int category, String name) throws Exception {
		assertTrue(tileShown(activity, category, name));
		tile(deviceList(activity), name).findViewById(R.id.tvTitle).performClick();
		// The intent is kept in started, so the test can later send the edit screen's result back
		// to HomeActivity.
		started = shadowOf(activity).getNextStartedActivity();
		return openForm(started);
	}

	private ExpandableListView form(DeviceAddActivity add) {
		return (ExpandableListView) add.findViewById(android.R.id.list);
	}

	private void typeName(DeviceAddActivity add, String name) {
		// Group 2 holds the name field.
		form(add).expandGroup(2);
		layout(add);
		((EditText) form(add).findViewById(R.id.editText)).setText(name);
	}

	/** Ticks the choice with that text in a group of the device form (0 category, 1 type, 3 room). */
	private void choose(DeviceAddActivity add, int group, String text) {
		form(add).expandGroup(group);
		layout(add);
		checkBox(form(add), text).performClick();
		// A second layout brings changes the tick causes in other groups into the views.
		layout(add);
	}

	private CheckBox checkBox(View root, String text) {
		if (root instanceof CheckBox && text.equals(((CheckBox) root).getText().toString()))
			return (CheckBox) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				CheckBox found = checkBox(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for the alert with that message (not a progress dialog) to show. */
	private AlertDialog alert(String message) throws Exception {
		AlertDialog[] shown = new AlertDialog[1];
		waitUntil(() -> {
			// ProgressDialog extends AlertDialog, so it is ruled out by name. If several alerts
			// match, the last one listed is kept.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					shown[0] = (AlertDialog) dialog;
			return shown[0] != null;
		});
		return shown[0];
	}

	/** The row of the latest popup whose text is given. */
	private View popupRow(String text) {
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			// Rows without a textView, such as separators, are skipped.
			TextView textView = (TextView) track.getChildAt(i).findViewById(R.id.textView);
			if (textView != null && text.equals(textView.getText().toString()))
				return track.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** Drags the wheel up by that many items, slowly, as a finger would. */
	private static void turnWheel(WheelView wheel, int items) {
		// One item is counted as a fifth of the wheel's measured height.
		float step = wheel.getMeasuredHeight() / 5f;
		float x = wheel.getMeasuredWidth() / 2f;
		float y = wheel.getMeasuredHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The two moves reach the same point one second apart and the finger lifts there, so the
		// drag ends at rest.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - items * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y - items * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - items * step, 0));
	}

	/**
	 * Waits for the graph of that many points and gives the labels it draws: the top and bottom
	 * vertical ones, then the first and last horizontal ones.
	 */
	private List<String> graphLabels(GraphViewActivity graph, int points) throws Exception {
		ViewGroup llGraph = (ViewGroup) graph.findViewById(R.id.llGraph);
		List<String> labels = new ArrayList<String>();
		waitUntil(() -> {
			labels.clear();
			// The graph container holds exactly one child once the graph view has been added.
			if (llGraph.getChildCount() != 1)
				return false;
			layout(graph);
			LineGraphView view = (LineGraphView) llGraph.getChildAt(0);
			// Only drawText is overridden, so every label is recorded in the order
			// GraphView.onDraw draws it: title, vertical labels top to bottom, horizontal labels
			// left to right, then legend text.
			view.draw(new Canvas() {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					labels.add(text);
				}
			});
			// A count of 8 + points fits eight vertical labels and one horizontal label per point,
			// with no title or legend text. The last label must read the point count, so a graph
			// still drawn for the previous range is not taken.
			return labels.size() == 8 + points
					&& labels.get(8 + points - 1).equals(String.valueOf(points));
		});
		// Index 7 is the bottom vertical label and index 8 the first horizontal one.
		return Arrays.asList(labels.get(0), labels.get(7), labels.get(8), labels.get(8 + points - 1));
	}
}
