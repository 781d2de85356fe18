/*
 * Sends one control command, chosen by a flag, to a control item in the background and returns the
 * service's result. Most branches then save the item's record and pause. The shutter branch
 * instead pauses first, returns true and skips the record save. create() shows a loading dialog
 * and then executes.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

/**
 * Controls device in background
 */
public class OnOffTask extends ProgressDialogTask2<Boolean> {

	/**
	 * These values select the branch in call(). Any other value behaves like ON_OFF_CONTROL_ITEM.
	 */
	public static final int ON_OFF_CONTROL_ITEM = 1;
	public static final int ON_OFF_CONTROL_ITEM_2 = 2;
	public static final int ON_OFF_THERMOSTAT = 3;
	public static final int ON_OFF_SHUTTERS = 4;

	@Inject 
	CasaControlService casaControlService;

	private SmartHome smartHome;
	private ControlItem controlItem;
	/**
	 * Stays -1 only until the constructor sets it. -1 itself would fall to the default branch.
	 */
	int flag = -1;

	/**
	 * Creates an even progress task.
	 * @param context
	 */
	public OnOffTask(Context context, SmartHome smartHome, ControlItem controlItem, int flag) {
		super(context);
		this.smartHome = smartHome;
		this.controlItem = controlItem;
		this.flag = flag;
	}

	@Override
	public Boolean call() throws Exception {
		Boolean result = false;

		switch (flag) {
		case ON_OFF_CONTROL_ITEM:
			result = casaControlService.onOffControl(smartHome, controlItem);
			casaControlService.createOrUpdateDevice(smartHome, controlItem);
			break;

		case ON_OFF_CONTROL_ITEM_2:
			// For the second channel, a separate item is built from the "2" fields (id, UUID,
			// on/off value). It shares the socket, room, name and type, so that channel is saved
			// as its own device record.
			result = casaControlService.onOffSecondControl(smartHome, controlItem);
			ControlItem secondChannelItem = new ControlItem();
			secondChannelItem.setId(controlItem.getId2());
			secondChannelItem.setSocketId(controlItem.getSocketId());
			secondChannelItem.setRoomUUID(controlItem.getRoomUUID());
			secondChannelItem.setName(controlItem.getName());
			secondChannelItem.setDeviceTypeId(controlItem.getDeviceTypeId());
			secondChannelItem.setDeviceUUID(controlItem.getDeviceUUID2());
			secondChannelItem.setOnOffValue(controlItem.isOnOffValue2());
			casaControlService.createOrUpdateDevice(smartHome, secondChannelItem);
			break;

		case ON_OFF_THERMOSTAT:
			// Switches on auto mode before the override. Only the override's result is returned.
			casaControlService.turnOnAutoModeThermostat(smartHome, controlItem);
			result = casaControlService.overrideThermostatMode(smartHome, controlItem);
			casaControlService.updateDeviceDetail(controlItem);
			break;

		case ON_OFF_SHUTTERS:
			// Waits first, then picks the direction from the on/off value: true calls shutterUp,
			// false calls shutterDown. The branch returns true whatever happens and skips the
			// pause at the end.
			sleep(1500);
			boolean on = controlItem.isOnOffValue();
			if (on) {
				casaControlService.shutterUp(smartHome, controlItem);
			} else {
				casaControlService.shutterDown(smartHome, controlItem);
			}
			return true;

		default:
			result = casaControlService.onOffControl(smartHome, controlItem);
			casaControlService.createOrUpdateDevice(smartHome, controlItem);
			break;
		}

		// This pause runs after every branch except the shutter branch.
		sleep(1000);
		return result;
	}

	public OnOffTask create() {
		this.showIndeterminate(R.string.loading);
		this.execute();
		return this;
	}

}
