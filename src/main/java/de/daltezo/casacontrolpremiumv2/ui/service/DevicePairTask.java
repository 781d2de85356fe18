/*
 * Pairs one device through CasaControlService in the background, with steps chosen by device type
 * id. It returns the item, or null when a status-checked pairing fails. DeviceCreateTask calls
 * this as super.call() and treats null as failure. Only types 7, 9 and 10 check a status, and only
 * while the item has no device UUID. The other cases return the item whatever the service calls
 * did.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

public class DevicePairTask<E> extends ProgressDialogTask2<ControlItem> {


    @Inject
    CasaControlService casaControlService;
    protected ControlItem deviceItem;
    protected SmartHome smartHome;

    protected DevicePairTask(Context context, SmartHome smartHome, ControlItem deviceItem) {
        super(context);
        this.deviceItem = deviceItem;
        this.smartHome = smartHome;
    }

    @Override
    public ControlItem call() throws Exception {
        ControlItem result = null;
        boolean status = false;
        switch (deviceItem.getDeviceTypeId()) {
            case 3:
            case 5:
            case 12:
                casaControlService.pairDoubleSocket(smartHome, deviceItem);
                break;
            case 7:
                // Pairing runs only for items with no UUID. Items with a UUID break straight out
                // and return the item.
                if (TextUtils.isEmpty(deviceItem.getDeviceUUID())) {
                    status = casaControlService.pairEnergyMeter(smartHome, deviceItem);
                    if (status) {
                        // Waits 16 seconds before asking whether pairing succeeded. After the time
                        // sync, it waits one more second before reading the present total power
                        // into energyMeterValue.
                        sleep(16000);
                        status = casaControlService.isEnergyMeterPaired(smartHome, deviceItem);
                        if (status) {
                            casaControlService.timSyncEnergyMeter(smartHome, deviceItem);
                            sleep(1000);
                            deviceItem.setEnergyMeterValue(casaControlService.getPresentTotalPowerEnergyMeter(smartHome, deviceItem));
                        } else {
                            return result;
                        }
                    } else {
                        return result;
                    }
                }
                break;
            case 9:
            case 10:
                if (TextUtils.isEmpty(deviceItem.getDeviceUUID())) {
                    // The chain is learning mode, then create record, then pairSensor, then a
                    // 50-second wait, then the paired check. A false at any step skips the rest.
                    status = casaControlService.setSensorLearningMode(smartHome);
                    if (status) {
                        casaControlService.createOrUpdateDevice(smartHome, deviceItem);
                        status = casaControlService.pairSensor(smartHome, deviceItem);
                    }
                    if (status) {
                        sleep(50000);
                        status = casaControlService.isSensorPaired(smartHome, deviceItem);
                    }
                    if (!status) {
                        // On failure, the record is deleted even when learning mode failed before
                        // any record was created. The id is reset to 0 and the UUID to empty, so
                        // DeviceCreateTask releases the id it saved itself.
                        casaControlService.deleteDevice(smartHome, deviceItem);
                        deviceItem.setId(0);
                        deviceItem.setDeviceUUID("");
                        return result;
                    }
                } else {
                    // An item that already has a UUID only has its record created or updated, with
                    // no pairing.
                    casaControlService.createOrUpdateDevice(smartHome, deviceItem);
                }
                break;
            case 13:
                // onOffValue chooses between pairing the shutter's up and down action.
                if (deviceItem.isOnOffValue()) {
                    casaControlService.pairShutterUp(smartHome, deviceItem);
                } else {
                    casaControlService.pairShutterDown(smartHome, deviceItem);
                }
                break;
            default:
                casaControlService.pairDevice(smartHome, deviceItem);
                break;
        }
        result = deviceItem;

        return result;
    }

    /**
     * Starts execution without a progress dialog. DeviceCreateTask overrides this to show one
     * first.
     */
    public DevicePairTask create() {
        execute();
        return this;
    }
}
