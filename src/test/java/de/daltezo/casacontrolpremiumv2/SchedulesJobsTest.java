/*
 * Drives weekly schedules of the heater through its device screen (DeviceAddActivity) and the
 * schedule screen (ScheduleAddActivity). heaterScreen opens the device screen from the heater
 * tile's title. addSchedule opens a schedule screen from the add button, picks days, taps 7:00
 * once and hands the result back. The fields homeActivity, deviceScreen and deviceList are set by
 * heaterScreen and read by every helper, so it must run first; a later call reopens the device
 * screen on the same home. The schedule screen's result does not reach the device screen by
 * itself: handBackResult delivers it with receiveResult, and the listing checks depend on that.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;
import de.daltezo.casacontrolpremiumv2.ui.DeviceAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.ScheduleAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;

/** Jobs 31 and 32: weekly schedules on a thermostat's device screen. */
public class SchedulesJobsTest extends DeviceJobsCase {

	/** Every hour at comfort (4) but 7:00 at anti-frost (1). */
	private static final String PROGRAMME = "4,4,4,4,4,4,4,1,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4";

	/**
	 * Set on the first heaterScreen call and reused afterwards; the other two fields are replaced
	 * on each call.
	 */
	private HomeActivity homeActivity;
	private DeviceAddActivity deviceScreen;
	private ExpandableListView deviceList;

	/**
	 * Day indexes 1 and 3 are stored as "1,3" with the programme string, and the device screen
	 * shows one schedule with two day views. Adding index 5 on edit must update that schedule, not
	 * add one.
	 */
	@Test
	public void scheduleIsAddedThenEditedAndListedOnTheDeviceScreen() throws Exception {
		heaterScreen();
		addSchedule(1, 3);
		ScheduleItem stored = dataManager().getScheduleItems(device("Heater").getDbId()).get(0);
		assertEquals("1,3", stored.getDays());
		assertEquals(PROGRAMME, stored.getTime());
		// The lookup by control item returns the same schedule as the list, for a heater with one
		// schedule.
		assertEquals(stored.getId(), dataManager().getScheduleItemsByControlItemId(device("Heater").getDbId()).getId());
		assertEquals(2, ((ViewGroup) schedules().getChildAt(0).findViewById(R.id.ll_days)).getChildCount());

		// edit: Friday added
		ScheduleAddActivity screen = scheduleScreen(schedules().getChildAt(0));
		// The day row's children are indexed by day, so child 5 is the one addSchedule would reach
		// with 5.
		days(screen).getChildAt(5).performClick();
		handBack(screen);
		assertEquals(1, dataManager().getScheduleItems(device("Heater").getDbId()).size());
		assertEquals("1,3,5", dataManager().getScheduleItems(device("Heater").getDbId()).get(0).getDays());
		assertEquals(1, schedules().getChildCount());
		assertEquals(3, ((ViewGroup) schedules().getChildAt(0).findViewById(R.id.ll_days)).getChildCount());
	}

	/**
	 * Done on the device screen sends one programme command per scheduled day, with %d filled by
	 * the day (1 and 3). Deleting the schedule then sends a clearing command for each of those
	 * days.
	 */
	@Test
	public void schedulesAreSentOnDoneAndADeletedOneIsClearedOnTheGateway() throws Exception {
		heaterScreen();
		addSchedule(1, 3);
		done(deviceScreen);
		String programme = ":26:32:04:0%d:44:44:44:41:44:44:44:44:44:44:44:44";
		assertTrue(gateway.getCommands().contains(String.format(programme, 1)));
		assertTrue(gateway.getCommands().contains(String.format(programme, 3)));

		heaterScreen();
		ScheduleAddActivity screen = scheduleScreen(schedules().getChildAt(0));
		// On the schedule screen, the button in group 1 deletes the schedule being edited.
		child(list(screen), 1, 0).findViewById(R.id.button).performClick();
		waitUntil(screen::isFinishing);
		// The result is handed back even for a delete, so the device screen drops the schedule
		// from its listing.
		handBackResult(screen);
		String cleared = ":26:32:04:0%d:22:22:22:22:22:22:22:22:22:22:22:22";
		assertTrue(gateway.getCommands().contains(String.format(cleared, 1)));
		assertTrue(gateway.getCommands().contains(String.format(cleared, 3)));
		assertTrue(dataManager().getScheduleItems(device("Heater").getDbId()).isEmpty());
		assertEquals(0, schedules().getChildCount());
	}

	/**
	 * Day 1 already belongs to the first schedule, so tapping it selects nothing and Done finds no
	 * day chosen. A second schedule on 0, 2, 4, 5 and 6 completes all seven days with 1 and 3,
	 * after which the add button shows an alert instead of starting a screen.
	 */
	@Test
	public void daysOfOtherSchedulesCannotBeChosenAndAFullWeekTakesNoMore() throws Exception {
		heaterScreen();
		addSchedule(1, 3);
		ScheduleAddActivity screen = scheduleScreen(addButton());
		days(screen).getChildAt(1).performClick(); // Monday belongs to the first schedule
		screen.findViewById(R.id.button1).performClick();
		assertEquals(screen.getString(R.string.please_select_week_days), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		addSchedule(0, 2, 4, 5, 6);
		assertEquals(2, dataManager().getScheduleItems(device("Heater").getDbId()).size());
		addButton().performClick();
		assertEquals("Can not add action!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(deviceScreen).getNextStartedActivity());
	}

	/**
	 * With the gateway stopped, the delete cannot be sent, so the screen must stay open with an
	 * "Error" toast and the schedule must stay stored.
	 */
	@Test
	public void scheduleStaysWhenTheGatewayCannotClearIt() throws Exception {
		heaterScreen();
		addSchedule(1);
		ScheduleAddActivity screen = scheduleScreen(schedules().getChildAt(0));
		gateway.stop();
		child(list(screen), 1, 0).findViewById(R.id.button).performClick();
		waitUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(1, dataManager().getScheduleItems(device("Heater").getDbId()).size());
	}

	/** Opens the heater's device screen from the title of its tile (the home set up first). */
	private void heaterScreen() throws Exception {
		// The home and HomeActivity are created only once per test; later calls reopen the device
		// screen from the same activity.
		if (home == null) {
			homeWithLampAndHeater();
			homeActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		}
		// Tapping the tile's title, not its checkbox, starts the device screen.
		tile(homeActivity, "Heater").findViewById(R.id.tvTitle).performClick();
		deviceScreen = build(DeviceAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
		deviceList = list(deviceScreen);
	}

	/** The schedules listed in the device screen's time control (group 4). */
	private ViewGroup schedules() {
		// Group 4 child 0 is the time control row; it holds both the listed schedules and the add
		// button.
		return (ViewGroup) child(deviceList, 4, 0).findViewById(R.id.llScheduleItemsView);
	}

	private View addButton() {
		return child(deviceList, 4, 0).findViewById(R.id.button);
	}

	/** Taps a schedule (or the add button) of the device screen and opens the schedule screen. */
	private ScheduleAddActivity scheduleScreen(View tapped) throws Exception {
		tapped.performClick();
		return build(ScheduleAddActivity.class, shadowOf(deviceScreen).getNextStartedActivity());
	}

	/** A new schedule on the given days, 7:00 tapped once (comfort to anti-frost), Done. */
	private void addSchedule(int... days) throws Exception {
		ScheduleAddActivity screen = scheduleScreen(addButton());
		// Group 0 child 0 holds both the day buttons and the hour list.
		View hours = child(list(screen), 0, 0);
		// Each index is the child of the day row for that day.
		for (int day : days)
			((ViewGroup) hours.findViewById(R.id.ll_days)).getChildAt(day).performClick();
		((ListView) hours.findViewById(R.id.timeList)).performItemClick(null, 7, 7);
		// Done and result hand-back are needed before the device screen lists the new schedule.
		handBack(screen);
	}

	private ViewGroup days(ScheduleAddActivity screen) throws Exception {
		return (ViewGroup) child(list(screen), 0, 0).findViewById(R.id.ll_days);
	}

	/** Done on the schedule screen; its result goes back to the device screen. */
	private void handBack(ScheduleAddActivity screen) throws Exception {
		done(screen);
		handBackResult(screen);
	}

	private void handBackResult(ScheduleAddActivity screen) {
		// The schedule screen's own starting intent stands in as the request, with its result code
		// and data.
		shadowOf(deviceScreen).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}
}
