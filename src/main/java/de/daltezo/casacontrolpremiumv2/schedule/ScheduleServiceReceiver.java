/*
 * Answers each broadcast by checking whether the current smart home is reachable and posting the
 * outcome as a Boolean on the default EventBus. The check runs inside a RoboAsyncTask, off the
 * thread that delivered the broadcast. False is posted both when there is no current home and when
 * the check throws, so subscribers also get an event in those cases.
 */
package de.daltezo.casacontrolpremiumv2.schedule;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.RoboAsyncTask;

public class ScheduleServiceReceiver extends RoboBroadcastReceiver {

    @Inject
    CasaControlService casaControlService;

    @Inject
    DataManager dataManager;

    @Override
    public void handleReceive(Context context, Intent intent) {
        // check current smart home status
        checkSmartHomeStatus(context);
    }

    private void checkSmartHomeStatus(Context context) {
        // get current smart home
        SmartHome smartHome = dataManager.getCurrentSmartHome();
        if (smartHome == null) {
            // Without a current home there is nothing to check, so false is posted at once.
            EventBus.getDefault().post(false);
        } else {
            // check the status of current smart home
            RoboAsyncTask<Boolean> task = new RoboAsyncTask<Boolean>(context) {
                @Override
                public Boolean call() throws Exception {
                    return casaControlService.checkSmartHomeStatus(smartHome);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    // An exception is reported as not connected instead of leaving subscribers
                    // without an event.
                    EventBus.getDefault().post(false);
                }

                @Override
                protected void onSuccess(Boolean isConnected) throws Exception {
                    super.onSuccess(isConnected);
                    EventBus.getDefault().post(isConnected);
                }
            };

            task.execute();
        }
    }
}
