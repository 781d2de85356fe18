/*
 * Starts SyncService for the current smart home, passing its UUID as the smartHomeUUID extra.
 */
package de.daltezo.casacontrolpremiumv2.schedule;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;

import roboguice.receiver.RoboBroadcastReceiver;

public class SyncReceiver extends RoboBroadcastReceiver {

    @Inject
    DataManager dataManager;

    @Override
    public void handleReceive(Context context, Intent intent) {
        // sync the data
        sync(context);
    }

    private void sync(Context context) {
        // get current smart home
        SmartHome smartHome = dataManager.getCurrentSmartHome();
        // With no current home the broadcast is ignored and no service starts.
        if (smartHome != null) {
            Intent service = new Intent(context, SyncService.class);
            service.putExtra("smartHomeUUID", smartHome.getSmartHomeUUID());
            context.startService(service);
        }
    }
}
