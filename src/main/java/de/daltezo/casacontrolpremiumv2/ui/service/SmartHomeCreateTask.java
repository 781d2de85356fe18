/*
 * Sets up a SmartHome in the background and returns the configured SmartHome, or null. For a
 * SmartHome without a UUID, it first validates the serial number and sets the long serial number.
 * It then configures the SmartHome through the service and loads its configuration. It registers
 * this phone's push id if needed. Finally it walks every room to refresh thermostat data and to
 * merge double-channel devices that share a socket into one item.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;
import de.daltezo.casacontrolpremiumv2.util.ApiUtils;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmartHomeCreateTask extends ProgressDialogTask2<SmartHome> {

	@Inject
	CasaControlService casaControlService;

	private SmartHome smartHome;
	
	public SmartHomeCreateTask(Context context, SmartHome smartHome) {
		super(context);
		this.smartHome = smartHome;
	}

	@Override
	public SmartHome call() throws Exception {
		
		// The serial number is looked up only when the UUID is empty. A SmartHome that already has
		// a UUID goes straight to configuration.
		if(TextUtils.isEmpty(this.smartHome.getSmartHomeUUID())){
			
			boolean valid = this.casaControlService.getSerialNumber(this.smartHome);
			if (!valid) {
				return null;
			}
			String longSerialNumber = "";
			
			// A serial starting with "03" gets its long serial number from the service. Any other
			// serial gets one built locally as IP address + "_" + serial number, so IP "A" and
			// serial "0412" give "A_0412".
			if(this.smartHome.getSerialNumber().startsWith("03")){
				longSerialNumber = this.casaControlService.getSmartHomeLongSerialNumber(this.smartHome);
				this.smartHome.setLongSerialNumber(longSerialNumber);
			}else{
				longSerialNumber = this.smartHome.getIpAddress() + "_" + this.smartHome.getSerialNumber();
				this.smartHome.setLongSerialNumber(longSerialNumber);
			}			
		}

		// If configuration returns null, none of the following steps run and null is returned.
		SmartHome configuredSmartHome = this.casaControlService.configureSmartHome(this.smartHome);

		if (configuredSmartHome != null) {
			configuredSmartHome = casaControlService.getSmartHomeConfiguration(configuredSmartHome);

			String gcmRegId = PreferenceUtils.getGcmRegId();
			// Registers the push id only when it is non-empty and not already among the device
			// tokens.
			if (!TextUtils.isEmpty(gcmRegId) && !configuredSmartHome.getDeviceTokens().contains(gcmRegId)) {
				casaControlService.registerMobileDevice(configuredSmartHome, PreferenceUtils.getGcmRegId());
			}
			
			for (ControlItem room : configuredSmartHome.getRoomItems()) {
				// Groups this room's double devices by socket id; a new map is made for each room.
				Map<Integer, List<ControlItem>> socketMap = new HashMap<Integer, List<ControlItem>>();
				Iterator<ControlItem> itr = room.getControlItems().iterator();
				while (itr.hasNext()) {
					ControlItem device = itr.next();
					
					// Double devices with a positive socket id are taken out of the room list.
					// Removing them through the iterator avoids ConcurrentModificationException.
					if (DeviceUtils.isDoubleDevice(device) && device.getSocketId() > 0) {
						List<ControlItem> items = socketMap.get(device.getSocketId());
						if (items == null || items.isEmpty()) {
							items = new ArrayList<ControlItem>();
						}
						
						items.add(device);
						itr.remove();
						socketMap.put(device.getSocketId(), items);
					} else if (device.getDeviceTypeId() == 6) {
						// Thermostats (type 6) have their current data requested. Only on success
						// does the code wait and then read the data back using the smart home's
						// date. These calls use the field smartHome, not configuredSmartHome.
						boolean status = this.casaControlService.getCurrentDataFromThermostat(this.smartHome, device);
						
						if (status) {
							ApiUtils.sleep(1000);
							
							Calendar smartHomeDate = this.casaControlService.getSmartHomeDate(this.smartHome);
							this.casaControlService.readBackCurrentDataFromThermostat(this.smartHome, device, smartHomeDate);
						}
					}
				}
				
				Iterator<Integer> iterator = socketMap.keySet().iterator();
				while (iterator.hasNext()) {
					Integer socketId = iterator.next();
					
					List<ControlItem> controlItems = socketMap.get(socketId);
					// Only sockets with two or more devices are put back, as a single merged item.
					// The first device takes the second one's id, on/off value and UUID as its "2"
					// fields. A lone device, and any device after the second, is not re-added. For
					// example, socket 5 holding A (id 10) and B (id 11) becomes A with id2 11, and
					// B is dropped from the list.
					if (controlItems.size() > 1) {
						ControlItem controlItem0 = controlItems.get(0);
						ControlItem controlItem1 = controlItems.get(1);
						
						controlItem0.setId2(controlItem1.getId());
						controlItem0.setOnOffValue2(controlItem1.isOnOffValue());
						controlItem0.setDeviceUUID2(controlItem1.getDeviceUUID());
						
						// The merged item is appended at the end of the room list, after all
						// unmerged devices.
						room.getControlItems().add(controlItem0);
					}
				}
			}
		}

		return configuredSmartHome;
	}

	/**
	 * Create and Show loading message
	 * @return
	 */
	public SmartHomeCreateTask create() {
		// Shows the dialog before execution starts, unlike createWithoutLoading(), which shows no
		// dialog.
		this.showIndeterminate(R.string.loading);
		this.execute();
		return this;
	}
	
	/**
	 * Create without loading Message
	 * @return
	 */
	public SmartHomeCreateTask createWithoutLoading() {
		this.execute();
		return this;
	}

}
