package de.daltezo.casacontrolpremiumv2.schedule;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.SmartHomeCreateTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.service.RoboService;

/**
 * @see android.app.Service
 */
public class SyncService extends RoboService {

    /**
     * The binder hands bound clients this service instance.
     */
    private final IBinder mBinder = new MyBinder();

    @Inject
    private DataManager dataManager;

    /**
     * The home matched by the current start command; null when none matched.
     */
    private SmartHome smartHome;
    /**
     * Set while a sync is in flight. Start commands that arrive meanwhile are ignored, not queued.
     */
    private boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running == false) {
            try {
                // A missing or empty UUID starts no sync and leaves running false.
                String smartHomeUUID = intent.getStringExtra("smartHomeUUID");
                if (!TextUtils.isEmpty(smartHomeUUID)) {
                    // find the selected smart home from the database
                    smartHome = null;
                    List<SmartHome> smartHomes = dataManager.getSmartHomes();
                    for (SmartHome sh : smartHomes) {
                        if (smartHomeUUID.equals(sh.getSmartHomeUUID())) {
                            smartHome = sh;
                            break;
                        }
                    }

                    // No home in the database matched the UUID, so no sync is started.
                    if (smartHome == null) {
                        // smart home is null
                        running = false;
                    } else {
                        running = true;

                        // create the current smart home
                        sync(smartHome);
                    }
                }
            } catch (Exception e) {
                // Any failure clears the flag so the next start command can retry.
                e.printStackTrace();
                running = false;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Merges the home's rooms and devices into the database. Existing ids and sort order are kept,
     * matched by room UUID and device UUID.
     */
    private void sync(SmartHome smartHome) {
        // create the current smart home
        SmartHomeCreateTask task = new SmartHomeCreateTask(this, smartHome) {
            @Override
            protected void onSuccess(SmartHome currentSmartHome) throws Exception {
                // update the current smart home and its devices
                if (currentSmartHome != null) {

                    // store the current smart home to DB
                    long smartHomeId = SyncService.this.dataManager.storeSmartHome(currentSmartHome);
                    // setId takes the int part of the long row id returned by storeSmartHome.
                    currentSmartHome.setId(Long.valueOf(smartHomeId).intValue());

                    // get all room items in DB with current smart home
                    Map<String, ControlItem> roomMap = new HashMap<>();
                    List<ControlItem> mcuItems = SyncService.this.dataManager.getRooms(currentSmartHome);
                    for (ControlItem item : mcuItems) {
                        if (!TextUtils.isEmpty(item.getRoomUUID())) {
                            roomMap.put(item.getRoomUUID(), item);
                        }
                    }

                    // get room item id and sort id
                    for (ControlItem item : currentSmartHome.getRoomItems()) {
                        item.setMcuId(smartHomeId);
                        ControlItem dbRoom = roomMap.get(item.getRoomUUID());
                        if (dbRoom != null) {
                            item.setId(dbRoom.getId());
                            item.setSortId(dbRoom.getSortId());
                        }
                    }

                    // store the new room items
                    SyncService.this.dataManager.removeRoomBySmartHomeId(smartHomeId);
                    SyncService.this.dataManager.storeRooms(currentSmartHome.getRoomItems());

                    // get all room items in DB
                    roomMap = SyncService.this.dataManager.getRoomsMap();

                    // get control item (device UUID is key in map)
                    Map<String, ControlItem> deviceMap = new HashMap<>();
                    List<ControlItem> deviceItems = SyncService.this.dataManager.getControlItems(currentSmartHome);
                    for (ControlItem item : deviceItems) {
                        if (!TextUtils.isEmpty(item.getDeviceUUID())) {
                            deviceMap.put(item.getDeviceUUID(), item);
                        }
                    }

                    // collect the device items of all rooms
                    List<ControlItem> allDeviceItems = new ArrayList<ControlItem>();
                    for (ControlItem item : currentSmartHome.getRoomItems()) {
                        ControlItem dbRoom = roomMap.get(item.getRoomUUID());

                        // set room id to device
                        for (ControlItem itemChild : item.getControlItems()) {
                            itemChild.setRoomId(dbRoom.getId());
                            itemChild.setMcuId(smartHomeId);
                            allDeviceItems.add(itemChild);
                        }
                    }

                    // store all devices except old items in database
                    for (ControlItem item : allDeviceItems) {
                        ControlItem mappedDevice = deviceMap.get(item.getDeviceUUID());
                        if (mappedDevice != null) {
                            // record is in database, update it
                            mappedDevice.setName(item.getName());
                            mappedDevice.setEnergyMeterValue(item.getEnergyMeterValue());
                            mappedDevice.setPresetStatus(item.getPresetStatus());
                            mappedDevice.setThermostatValue(item.getThermostatValue());
                            mappedDevice.setOnOffValue(item.isOnOffValue());
                            mappedDevice.setOnOffValue2(item.isOnOffValue2());
                            mappedDevice.setSocketId(item.getSocketId());
                            mappedDevice.setRoomId(item.getRoomId());

                            // remove this record from the map
                            deviceMap.remove(mappedDevice.getDeviceUUID());

                            // store device item
                            SyncService.this.dataManager.storeControlItem(mappedDevice);
                        } else {
                            // the record is not in database, add it
                            SyncService.this.dataManager.storeControlItem(item);
                        }
                    }

                    // remove all the items are not used anymore
                    for (ControlItem item : deviceMap.values()) {
                        SyncService.this.dataManager.removeControlItemById(item.getDbId());
                    }
                }

                // sync finished
                SyncService.this.running = false;

                // notify subscribers to refresh
                EventBus.getDefault().post(1000);

                super.onSuccess(currentSmartHome);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // sync finished
                SyncService.this.running = false;

                super.onFinally();
            }
        };
        task.createWithoutLoading();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class MyBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }
}
