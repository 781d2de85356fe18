/*
 * Asks the service whether the SmartHome's serial number checks out. Only if it does, fetches the
 * long serial number, stores it on the SmartHome passed in and returns true. The constructor is
 * protected, so only this package or subclasses can create the task.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

public class GetSerialNumberTask extends ProgressDialogTask2<Boolean> {

	@Inject 
	CasaControlService casaControlService;

	private SmartHome smartHome;

	/**
	 * Creates an even progress task.
	 * @param context
	 */
	protected GetSerialNumberTask(Context context, SmartHome smartHome) {
		super(context);
		this.smartHome = smartHome;
	}

	@Override
	public Boolean call() throws Exception {
		// When this check fails, the SmartHome is left unchanged and false is returned.
		boolean valid = casaControlService.getSerialNumber(smartHome);
		
		Boolean result = false;
		if(valid){
			String longSerialNumber = casaControlService.getSmartHomeLongSerialNumber(smartHome);
			smartHome.setLongSerialNumber(longSerialNumber);
			result = true;
		}else{
			result = false;
		}
		
		return result;
	}
	

	
	
	public GetSerialNumberTask create() {
		// Shows the dialog with the clear_all_devices text before execution starts.
		this.showIndeterminate(R.string.clear_all_devices);
		this.execute();
		return this;
	}

}
