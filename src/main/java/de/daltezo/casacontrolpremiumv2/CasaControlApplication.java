/*
 * Application entry point that keeps a static handle to the application context and starts ACRA
 * crash reporting, which sends JSON reports over HTTP. It then runs the smart home status and sync
 * receivers once by calling them directly.
 */
package de.daltezo.casacontrolpremiumv2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import de.daltezo.casacontrolpremiumv2.schedule.SmartHomeStatusReceiver;
import de.daltezo.casacontrolpremiumv2.schedule.SyncReceiver;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
		formKey = "",
		formUri = "https://crashlog.example/crashlog/log/1/de.daltezo.casacontrolpremiumv2",
		reportType = HttpSender.Type.JSON)
public class CasaControlApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so code reached from ACRA or the receivers can already call
		// getAppContext.
		_appContext = this;

		ACRA.init(this);

		SmartHomeStatusReceiver smartHomeStatusReceiver = new SmartHomeStatusReceiver();
		// trigger the receiver once at application start
		Intent smartHomeStatusIntent = new Intent();
		smartHomeStatusIntent.putExtra("fromApplication", true);
		// Called directly, not broadcast; the fromApplication extra marks this start-up call,
		// while the sync receiver below gets an empty intent.
		smartHomeStatusReceiver.onReceive(this, smartHomeStatusIntent);

		SyncReceiver syncReceiver = new SyncReceiver();
		// trigger the receiver once at application start
		Intent syncIntent = new Intent();
		syncReceiver.onReceive(this, syncIntent);

	}

	private static Context _appContext;

	public static Context getAppContext() {
		// Null until onCreate has run.
		return CasaControlApplication._appContext;
	}
}
