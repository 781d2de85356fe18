/*
 * Runs one thermostat setup step against a smart home, chosen by the step constant passed to the
 * constructor, behind an indeterminate loading indicator. call first makes sure the item has a
 * device id and socket id, then pairs, syncs time, saves or cancels. Pairing ends with the same
 * time sync as the sync step. A null result means failure or cancellation, while a failed time
 * sync throws SmartHomeException whose code is the requesting step. Construct the task, then call
 * create() to show the indicator and start it through execute().
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

import java.util.Calendar;

/**
 * Task to create a thermostat on the smart home
 *
 */
public class ThermostatCreateTask extends ProgressDialogTask2<ControlItem> {

	protected ControlItem deviceItem;

	protected SmartHome smartHome;

	@Inject
	CasaControlService casaControlService;
	/**
	 * Which of the four step constants call runs; fixed at construction.
	 */
	private int step;

	public static final int THERMOSTAT_PAIR = 1;
	public static final int THERMOSTAT_TIME_SYNC = 2;
	public static final int THERMOSTAT_CREATE = 3;
	public static final int THERMOSTAT_CANCEL_PAIR = 4;



	public ThermostatCreateTask(final Context context,
								final SmartHome smartHome, final ControlItem deviceItem, int stepToRun) {
		super(context);

		this.step = stepToRun;
		this.deviceItem = deviceItem;
		this.smartHome = smartHome;
	}

	@Override
	public ControlItem call() throws Exception {

		// An id of 0 means none is assigned yet; if the service answers -1, the task returns null
		// before touching the thermostat.
		if (deviceItem.getId() == 0) {
			int deviceId = casaControlService.generateDeviceId(smartHome, deviceItem);
			if (deviceId == -1) {
				return null;
			}

			deviceItem.setId(deviceId);
		}
		
		// Socket ids below 1 default to the device id, e.g. device id 7 with socket 0 gets socket
		// 7.
		if(deviceItem.getSocketId() < 1)
		{
			deviceItem.setSocketId(deviceItem.getId());
		}
		
		// Any other step skips every branch and returns the item unchanged.
		if(step == THERMOSTAT_PAIR)
		{
			// An existing pairing is removed first so the new pairing starts fresh.
			boolean idIsPaired = casaControlService.isThermostatPaired(smartHome, deviceItem);
			if (idIsPaired) {
				casaControlService.unpairThermostat(smartHome, deviceItem);
			}

			deviceItem.setThermostatValue(10);
			boolean status = casaControlService.pairThermostat(smartHome, deviceItem);
			if (!status) {
				return null;
			}

			// Waits 16 seconds before checking; if the thermostat is still not paired, the
			// generated id is released and null returned.
			sleep(16000);

			if (!casaControlService.isThermostatPaired(smartHome, deviceItem)) {
				casaControlService.removeDeviceId(smartHome, deviceItem);
				return null;
			}

			// Sync time after pairing
			thermostatTimeSync(THERMOSTAT_PAIR);
		}
		else if(step == THERMOSTAT_TIME_SYNC)
		{
			thermostatTimeSync(THERMOSTAT_TIME_SYNC);
		}
		else if(step == THERMOSTAT_CREATE)
		{
			casaControlService.createOrUpdateDevice(smartHome, deviceItem);
		}
		else if(step == THERMOSTAT_CANCEL_PAIR)
		{
			// Cancelling releases the id and returns null, the same result a failed pairing gives.
			casaControlService.removeDeviceId(smartHome, deviceItem);
			return null;
		}

		return deviceItem;
	}

	/**
	 * Syncs all thermostats, reads this one back, and saves it only if its clock is close to the
	 * smart home date. flag is the calling step: it becomes the error code, and only
	 * THERMOSTAT_TIME_SYNC releases the device id on failure.
	 */
	private void thermostatTimeSync(int flag) throws SmartHomeException {
		sleep(1000);

		boolean status = casaControlService.syncTimeAllThermostat(smartHome);
		if (status) {
			casaControlService.getCurrentDataFromThermostat(smartHome, deviceItem);
			sleep(1000);
			Calendar smartHomeDate = casaControlService.getSmartHomeDate(smartHome);

			deviceItem = casaControlService
					.readBackCurrentDataFromThermostat(smartHome, deviceItem, smartHomeDate);

			// deviceItem now holds the read-back result; if that is null, the check and save are
			// skipped without error and call returns null.
			if (deviceItem != null) {

				// Thermostat clock may deviate at most 10 minutes from the smart home clock
				if (Math.abs(smartHomeDate.getTimeInMillis() - deviceItem.getDate().getTime()) > 10 * 60 * 1000) {
					if (flag == THERMOSTAT_TIME_SYNC) {
						casaControlService.removeDeviceId(smartHome, deviceItem);
					}


					SmartHomeError error = new SmartHomeError(context.getString(R.string.error_time_sync));
					error.setCode(flag);
					throw new SmartHomeException(error);
				}
				
				casaControlService.createOrUpdateDevice(smartHome, deviceItem);
			}
		} else {
			if (flag == THERMOSTAT_TIME_SYNC) {
				casaControlService.removeDeviceId(smartHome, deviceItem);
			}

			SmartHomeError error = new SmartHomeError(context.getString(R.string.error_time_sync));
			error.setCode(flag);
			throw new SmartHomeException(error);
		}

	}

	/**
	 * Create thermostat on smart home
	 *
	 * @return task
	 */
	public ThermostatCreateTask create() {
		showIndeterminate(R.string.loading);

		execute();

		return this;
	}

	
}
