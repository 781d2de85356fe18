/*
 * Asks CasaControlService to clear all devices of one smart home in the background, after showing
 * an indeterminate progress dialog with the clear_all_devices string. The constructor is
 * protected, so only this package or subclasses create it.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

public class ClearAllDevicesTask extends ProgressDialogTask2<Boolean> {

    @Inject
    CasaControlService casaControlService;

    private SmartHome smartHome;

    protected ClearAllDevicesTask(Context context, SmartHome smartHome) {
        super(context);
        this.smartHome = smartHome;
    }

    @Override
    public Boolean call() throws Exception {
        // The fixed second argument is passed as it stands. The task's result is the service's
        // boolean.
        return casaControlService.clearAllDevices(smartHome, ":0a");
    }

    public ClearAllDevicesTask create() {
        showIndeterminate(R.string.clear_all_devices);
        execute();
        return this;
    }
}
