/*
 * Removes a SmartHome in the background. The steps run in order: try to deregister this phone's
 * push id, delete the SmartHome from the configuration, then call clearAllDevices four times with
 * different codes, pausing between calls. The task returns true unless an exception escapes.
 * delete() starts execution and then shows a loading dialog.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

public class SmartHomeDeleteTask extends ProgressDialogTask2<Boolean> {

	@Inject 
	CasaControlService casaControlService;

	private SmartHome smartHome;

	public SmartHomeDeleteTask(Context context, SmartHome smartHome) {
		super(context);
		this.smartHome = smartHome;
	}

	@Override
	public Boolean call() throws Exception {
		
		// deregister device from registered tokens
		try {
			// Only a SmartHomeException from deregistration is printed and ignored, so the
			// deletion still goes ahead. Any other exception ends the task.
			this.casaControlService.deleteMobileDevice(this.smartHome, PreferenceUtils.getGcmRegId());
		} catch (SmartHomeException e) {
			e.printStackTrace();
		}
		
		// delete smarthome from configuration
		this.casaControlService.deleteSmartHome(this.smartHome);
		
		// delete all devices
		this.casaControlService.clearAllDevices(this.smartHome, ":0a");
		// Pauses between the successive clearAllDevices calls; there is no pause after the last
		// one.
		sleep(1000);
		this.casaControlService.clearAllDevices(this.smartHome, ":0b");
		sleep(1000);
		this.casaControlService.clearAllDevices(this.smartHome, ":20");
		sleep(1000);
		this.casaControlService.clearAllDevices(this.smartHome, ":40");

		// Reaching this line means no call threw; the return values of the clear calls are not
		// checked.
		return true;
	}

	public SmartHomeDeleteTask delete() {
		// Execution starts before the dialog is shown.
		this.execute();
		this.showIndeterminate(R.string.loading);		
		return this;
	}

}
