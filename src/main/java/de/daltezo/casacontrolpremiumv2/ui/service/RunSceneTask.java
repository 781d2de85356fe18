/*
 * Runs a scene by walking its control items in list order and sending each one the commands its
 * device type calls for. Every command goes through onOff(), which pauses before sending. The run
 * time therefore grows with the number of commands. Individual command results are dropped, and
 * call() returns true once the loop ends.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;

import java.util.List;

/**
 * Runs the devices of a scene in background
 */
public class RunSceneTask extends ProgressDialogTask2<Boolean> {

	@Inject
	CasaControlService casaControlService;

	private SmartHome smartHome;
	private List<ControlItem> controlItems;

	/**
	 * Creates an even progress task.
	 * 
	 * @param context
	 */
	public RunSceneTask(Context context, SmartHome smartHome, List<ControlItem> controlItems) {
		super(context);
		this.smartHome = smartHome;
		this.controlItems = controlItems;
	}

	@Override
	public Boolean call() throws Exception {

		for (ControlItem controlItem : this.controlItems) {
			// The three checks below are independent ifs. An item can match the type list and also
			// be a double device, and then gets both first- and second-channel commands.
			int typeId = controlItem.getDeviceTypeId();
			if (5 == typeId || 2 == typeId || 11 == typeId || 12 == typeId
					|| 3 == typeId || 4 == typeId || 1 == typeId || 8 == typeId) {
				// Items whose type id is in the list above get a first-channel command, and then
				// their record is saved.
				onOff(controlItem, 1);
				casaControlService.createOrUpdateDevice(smartHome, controlItem);
			}
			
			// for control devices 2
			if(DeviceUtils.isDoubleDevice(controlItem)){
				// Sends the second-channel command, then saves that channel as its own record
				// built from the item's "2" fields, as OnOffTask does.
				onOff(controlItem, 2);
				ControlItem secondChannelItem = new ControlItem();
				secondChannelItem.setId(controlItem.getId2());
				secondChannelItem.setRoomUUID(controlItem.getRoomUUID());
				secondChannelItem.setSocketId(controlItem.getSocketId());
				secondChannelItem.setName(controlItem.getName());
				secondChannelItem.setDeviceTypeId(controlItem.getDeviceTypeId());
				secondChannelItem.setDeviceUUID(controlItem.getDeviceUUID2());
				secondChannelItem.setOnOffValue(controlItem.isOnOffValue2());
				casaControlService.createOrUpdateDevice(smartHome, secondChannelItem);
			}

			// thermostat
			if (6 == controlItem.getDeviceTypeId()) {
				// Type id 6 gets the thermostat override, and then its detail is updated.
				onOff(controlItem, 3);
				casaControlService.updateDeviceDetail(controlItem);
			}
		}
		// Returns true unless an exception ends the loop early.
		return true;
	}

	/**
	 * Maps flag 1 to first-channel control, 2 to second-channel control and 3 to thermostat
	 * override; any other flag falls back to first-channel control. It pauses before every command
	 * and discards the service's return value.
	 */
	private void onOff(ControlItem controlItem, int flag) {
		sleep(2000);

		switch (flag) {
		case 1:
			casaControlService.onOffControl(smartHome, controlItem);
			break;

		case 2:
			casaControlService.onOffSecondControl(smartHome, controlItem);
			break;

		case 3:
			casaControlService.overrideThermostatMode(smartHome, controlItem);
			break;

		default:
			casaControlService.onOffControl(smartHome, controlItem);
			break;
		}

	}

	public RunSceneTask create() {
		this.showIndeterminate(R.string.loading);
		this.execute();
		return this;
	}

}
