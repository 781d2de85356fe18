/*
 * Schedules a repeating wake-up alarm that broadcasts to ScheduleServiceReceiver about every five
 * seconds.
 */
package de.daltezo.casacontrolpremiumv2.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import roboguice.receiver.RoboBroadcastReceiver;

public class SmartHomeStatusReceiver extends RoboBroadcastReceiver {

    // once every 5 seconds
    private static final long REPEAT_TIME = 5 * 1000;

    @Override
    public void handleReceive(Context context, Intent intent) {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ScheduleServiceReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this receiver, so each
        // broadcast here restarts the schedule rather than stacking another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // run service in next 5 second
        int sec = 5;
        // A broadcast with fromApplication true puts the first firing at now plus 1 second instead
        // of now plus 5 seconds.
        if (intent != null && intent.getBooleanExtra("fromApplication", false)) {
            // if send from app, run new service at now (just let time delay a second)
            sec = 1;
        }

        cal.add(Calendar.SECOND, sec);

        // Inexact repeating lets the system shift firings, so the 5000 ms interval is approximate.
        service.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                REPEAT_TIME,
                pending);
    }
}
