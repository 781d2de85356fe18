/*
 * Deletes one device through CasaControlService in the background, with extra steps chosen by
 * device type id, and returns the same item. Types 3, 5 and 12 also delete a second record built
 * from deviceUUID2. Type 6 is first switched to auto mode and unpaired. All other types get a
 * single delete. delete() starts execution and then shows a loading dialog.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

public class DeviceDeleteTask extends ProgressDialogTask2<ControlItem> {


    @Inject
    CasaControlService casaControlService;

    private SmartHome smartHome;
    private ControlItem deviceItem;

    public DeviceDeleteTask(Context context, SmartHome smartHome, ControlItem deviceItem) {
        super(context);
        this.smartHome = smartHome;
        this.deviceItem = deviceItem;
    }

    @Override
    public ControlItem call() throws Exception {

        switch (deviceItem.getDeviceTypeId()) {
            case 3:
            case 5:
            case 12:
                // The second record carries only deviceUUID2 and the room UUID. The first item is
                // deleted before it.
                ControlItem deviceItem2 = new ControlItem();
                deviceItem2.setDeviceUUID(deviceItem.getDeviceUUID2());
                deviceItem2.setRoomUUID(deviceItem.getRoomUUID());
                casaControlService.deleteDevice(smartHome, deviceItem);
                casaControlService.deleteDevice(smartHome, deviceItem2);
                break;
            case 6:
                // Auto mode is turned on and the device is unpaired before its record is deleted.
                // If any call throws, the later steps do not run.
                casaControlService.turnOnAutoModeThermostat(smartHome, deviceItem);
                casaControlService.unpairThermostat(smartHome, deviceItem);
                casaControlService.deleteDevice(smartHome, deviceItem);

                break;
            // Type 7 takes the same single delete as the default case.
            case 7:
                casaControlService.deleteDevice(smartHome, deviceItem);
                break;
            default:
                casaControlService.deleteDevice(smartHome, deviceItem);
                break;
        }
        return deviceItem;
    }

    public DeviceDeleteTask delete() {
        execute();
        showIndeterminate(R.string.loading);
        return this;
    }
}
