/*
 * Allocates ids for a new device, pairs it through DevicePairTask.call(), and then registers it
 * with the service. A second record is also registered when the item has a second id. On pairing
 * failure, the ids taken are released and null is returned. On success, the same item is returned.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;
import android.text.TextUtils;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;

public class DeviceCreateTask extends DevicePairTask<ControlItem> {


    public DeviceCreateTask(Context context, SmartHome smartHome, ControlItem deviceItem) {
        super(context, smartHome, deviceItem);
    }

    @Override
    public ControlItem call() throws Exception {
        ControlItem result = null;
        // An id of 0 marks an item that needs ids. Items that already have an id keep their ids
        // and skip allocation.
        if (deviceItem.getId() == 0) {
            int deviceId = casaControlService.generateDeviceId(smartHome, deviceItem);
            // When the service returns -1, the result is null and nothing is paired.
            if (deviceId == -1) {
                return result;
            }
            deviceItem.setId(deviceId);
            if (DeviceUtils.isDoubleDevice(deviceItem)) {
                int secondDeviceId = casaControlService.generateDeviceId(smartHome, deviceItem);
                // When the service returns the same id twice, the second id becomes the first plus
                // one. For example, 5 and 5 give id 5 and id2 6.
                if (deviceId == secondDeviceId) {
                    secondDeviceId = deviceId + 1;
                }
                deviceItem.setId2(secondDeviceId);
            }
        }
        // socketId is copied from the id before pairing, so pairing and later records use the same
        // value.
        deviceItem.setSocketId(deviceItem.getId());
        final int pairedId = deviceItem.getId();
        // On pairing failure, ids are released only when the item has no device UUID. A failed
        // sensor pairing has already reset the id to 0, so the id it was paired with is released.
        // The second id is released by writing it into id, so afterwards getId() returns the
        // second id.
        if (super.call() == null) {
            if (TextUtils.isEmpty(deviceItem.getDeviceUUID())) {
                deviceItem.setId(pairedId);
                casaControlService.removeDeviceId(smartHome, deviceItem);
                if (deviceItem.getId2() > 0) {
                    deviceItem.setId(deviceItem.getId2());
                    casaControlService.removeDeviceId(smartHome, deviceItem);
                }
            }
        } else {
            // Types 9 and 10 are skipped here because DevicePairTask.call() already creates or
            // updates their record.
            if (deviceItem.getDeviceTypeId() != 9 && deviceItem.getDeviceTypeId() != 10) {
                // newDevice is taken before createOrUpdateDevice, so the energy read below runs
                // only when a type 7 item had no UUID before this call and has one after it.
                boolean newDevice = TextUtils.isEmpty(deviceItem.getDeviceUUID()) ? true : false;
                casaControlService.createOrUpdateDevice(smartHome, deviceItem);
                if (newDevice && deviceItem.getDeviceTypeId() == 7 && !TextUtils.isEmpty(deviceItem.getDeviceUUID())) {
                    // A positive reading is multiplied by 1000 before it is saved, so 0.5 is
                    // stored as 500.0. A reading of zero or less leaves the value untouched.
                    Double value = casaControlService.getTotalEnergyByHour(smartHome, deviceItem, 1);
                    if (value > 0) {
                        value = value * 1000;
                        deviceItem.setEnergyMeterValue(value);
                        casaControlService.updateEnergyMeterDetail(deviceItem);
                    }
                }
            }
            // The second record gets id2, on, and the first item's name, type, socket and room.
            // The UUID the service assigns is copied back into deviceUUID2. Both branches return
            // the same item.
            if (deviceItem.getId2() > 0) {
                ControlItem deviceItem2 = new ControlItem();
                deviceItem2.setId(deviceItem.getId2());
                deviceItem2.setOnOffValue(true);
                deviceItem2.setName(deviceItem.getName());
                deviceItem2.setDeviceTypeId(deviceItem.getDeviceTypeId());
                deviceItem2.setSocketId(deviceItem.getSocketId());
                deviceItem2.setRoomUUID(deviceItem.getRoomUUID());
                deviceItem2.setDeviceUUID(deviceItem.getDeviceUUID2());
                casaControlService.createOrUpdateDevice(smartHome, deviceItem2);
                deviceItem.setDeviceUUID2(deviceItem2.getDeviceUUID());
                result = deviceItem;
            } else {
                result = deviceItem;
            }

        }
        return result;
    }

    @Override
    public DeviceCreateTask create() {
        showIndeterminate(R.string.loading);
        execute();
        return this;
    }
}
