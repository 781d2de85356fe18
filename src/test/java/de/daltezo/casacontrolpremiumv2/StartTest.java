/*
 * Checks app startup: before any activity opens, an alarm aimed at ScheduleServiceReceiver is
 * already scheduled, and HomeActivity then shows six action bar tabs with HomeFragment as the
 * selected page.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.daltezo.casacontrolpremiumv2.schedule.ScheduleServiceReceiver;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;

public class StartTest extends JobTestCase {

	@Test
	public void appStartsItsStatusAlarmAndOpensTheHomePageWithItsTabs() throws Exception {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent is unwrapped to its saved intent, so the class
		// the alarm will start can be compared by name.
		assertEquals(ScheduleServiceReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
				.operation).getSavedIntent().getComponent().getClassName());

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The selected fragment may still be null right after setup, so the test waits for one
		// before checking its type.
		waitUntil(() -> activity.getAdapter().getSelected() != null);
		assertTrue(activity.getAdapter().getSelected() instanceof HomeFragment);
		// The tab at index 2 has an empty title; it is the tab expected to be selected below.
		String[] titles = { "Devices", "Rooms", "", "Scenes", "Settings", "Interactions" };
		assertEquals(titles.length, activity.getSupportActionBar().getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], activity.getSupportActionBar().getTabAt(i).getText());
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
	}
}
