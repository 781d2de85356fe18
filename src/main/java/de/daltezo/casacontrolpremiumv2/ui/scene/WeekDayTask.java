/*
 * Sends a device's schedule items to CasaControlService.setWeekDaysActions, together with a cancel
 * flag, on the task's background call. The service's boolean is returned after a fixed pause.
 * create() starts execution and then shows an indeterminate progress dialog with an empty message.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

import java.util.List;

public class WeekDayTask extends ProgressDialogTask2<Boolean> {


    @Inject
    CasaControlService casaControlService;

    private SmartHome smartHome;
    private ControlItem controlItem;
    private List<ScheduleItem> scheduleItems;
    /**
     * The false initializer is always overwritten by the constructor's argument.
     */
    private boolean cancel = false;

    public WeekDayTask(Context context, SmartHome smartHome, ControlItem controlItem, List<ScheduleItem> scheduleItems, boolean cancel) {
        super(context);
        this.smartHome = smartHome;
        this.controlItem = controlItem;
        this.scheduleItems = scheduleItems;
        this.cancel = cancel;
    }

    @Override
    public Boolean call() throws Exception {
        boolean result = casaControlService.setWeekDaysActions(smartHome, controlItem, scheduleItems, cancel);
        // A one-second pause on the background thread delays the result and the end of the task by
        // that time.
        Thread.sleep(1000);
        return result;
    }

    /**
     * Execution starts before the dialog is shown. Either on/off branch shows the same empty
     * message.
     */
    public WeekDayTask create() {
        execute();
        if (controlItem.isOnOffValue()) {
            showIndeterminate("");
        } else {
            showIndeterminate("");
        }
        return this;
    }
}
