/*
 * Carries out one step of pairing a shutter device. It assigns a device id if the item has none
 * and fills in a missing socket id. Then it pairs the up or down direction, or saves the device
 * record, depending on the step. The result is the item, or null when id generation or pairing
 * fails. The smartHome, deviceItem and casaControlService fields come from DevicePairTask.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;

public class ShuttersCreateTask extends DevicePairTask<ControlItem> {

	/**
	 * Step values passed in by the caller. A step that matches none of them is treated like
	 * SHUTTERS_PAIR_CREATE.
	 */
	public static final int SHUTTERS_PAIR_UP = 1;
	public static final int SHUTTERS_PAIR_DOWN = 2;
	public static final int SHUTTERS_PAIR_CREATE = 3;
	
	private int step;
	
	public ShuttersCreateTask(Context context, SmartHome smartHome, ControlItem deviceItem, int step)
	{
		super(context, smartHome, deviceItem);
		this.step = step;
	}

	@Override
	public ControlItem call() throws Exception {
		// An id of 0 means none is assigned yet. A generated id of -1 ends the step with null
		// before anything is changed.
		if (this.deviceItem.getId() == 0) {
			int deviceId = this.casaControlService.generateDeviceId(this.smartHome, this.deviceItem);
			
			if (deviceId == -1) {
				return null;
			}
			
			this.deviceItem.setId(deviceId);
		}
		
		// A socket id below 1 takes the device id, so id 17 gives socket 17.
		if (this.deviceItem.getSocketId() < 1) {
			this.deviceItem.setSocketId(this.deviceItem.getId());
		}
		
		if (this.step == SHUTTERS_PAIR_UP) {
			boolean status = this.casaControlService.pairShutterUp(this.smartHome, this.deviceItem);
			
			if (!status) {
				// On a failed pairing, the id is released and null is returned. This happens
				// whether the id was generated in this call or was already set.
				this.casaControlService.removeDeviceId(this.smartHome, this.deviceItem);
				return null;
			}
		}
		else if (this.step == SHUTTERS_PAIR_DOWN) {
			boolean status = this.casaControlService.pairShutterDown(this.smartHome, this.deviceItem);
			
			if (!status) {
				this.casaControlService.removeDeviceId(this.smartHome, this.deviceItem);
				return null;
			}
		}
		else if (this.step == SHUTTERS_PAIR_CREATE) {
			// Only this step and unknown steps save the record; the two pairing steps do not.
			this.casaControlService.createOrUpdateDevice(this.smartHome, this.deviceItem);
		} else {
			this.casaControlService.createOrUpdateDevice(this.smartHome, this.deviceItem);
		}
		
		return this.deviceItem;
	}
	
	

	@Override
	public ShuttersCreateTask create() {
		this.showIndeterminate(R.string.loading);
		this.execute();
		return this;
	}

}
