/*
 * Deletes a room through the service in the background. The task's result is the ControlItem the
 * service returns. delete() starts execution and then shows a loading dialog.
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
 * Deletes roomItem in background
 */
public class RoomDeleteTask extends ProgressDialogTask2<ControlItem> {

	@Inject
	CasaControlService casaControlService;

	private SmartHome smartHome;
	private ControlItem roomItem;

	/**
	 * Creates an even progress task.
	 * 
	 * @param context
	 */
	public RoomDeleteTask(Context context, SmartHome smartHome, ControlItem roomItem) {
		super(context);
		this.smartHome = smartHome;
		this.roomItem = roomItem;
	}

	@Override
	public ControlItem call() throws Exception {
		// Returns the service's result as it is.
		return casaControlService.deleteRoom(smartHome, roomItem);
	}

	public RoomDeleteTask delete() {
		// Execution begins before showIndeterminate is called.
		this.execute();
		this.showIndeterminate(R.string.loading);
		return this;
	}

}
