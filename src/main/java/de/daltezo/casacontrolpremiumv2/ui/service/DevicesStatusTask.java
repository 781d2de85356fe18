/*
 * Refreshes the status of every type 6 and type 7 item across the given categories on the
 * background thread. Each refreshed item is posted on the default EventBus and its details are
 * updated through the service. onSuccess then stores every type 6 and type 7 item through
 * DataManager. Fixed sleeps pace the type 6 queries, so the run time grows with the number of such
 * items.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;

import java.util.Calendar;
import java.util.List;

public class DevicesStatusTask extends ProgressDialogTask2<List<Category>> {


    @Inject
    CasaControlService casaControlService;

    @Inject
    DataManager dataManager;
    private SmartHome smartHome;
    private List<Category> categoryList;


    protected DevicesStatusTask(Context context, SmartHome smartHome, List<Category> categoryList) {
        super(context);
        this.smartHome = smartHome;
        this.categoryList = categoryList;
    }

    @Override
    public List<Category> call() throws Exception {

        for (Category category : categoryList) {
            for (ControlItem controlItem : category.getControlItems()) {
                // A 3-second pause precedes each type 6 query. Four such items take at least 12
                // seconds, plus one more second for each successful query.
                if (controlItem.getDeviceTypeId() == 6) {
                    sleep(3000);
                    // When the query reports false, the item is not read back, updated or posted.
                    // onSuccess still stores it.
                    boolean status = casaControlService.getCurrentDataFromThermostat(smartHome, controlItem);
                    if (status) {
                        sleep(1000);
                        //read current date from SmartHome
                        Calendar calendar = casaControlService.getSmartHomeDate(smartHome);
                        casaControlService.readBackCurrentDataFromThermostat(smartHome, controlItem, calendar);
                        //save current values of selected Thermostat
                        casaControlService.updateDeviceDetail(controlItem);
                        // The post happens on the background thread. Subscribers receive the same
                        // item object that onSuccess later stores.
                        EventBus.getDefault().post(controlItem);
                    }
                } else if (controlItem.getDeviceTypeId() == 7) {
                    Double value = casaControlService.getTotalEnergyByHour(smartHome, controlItem, 1);
                    // The total energy for hour argument 1 is multiplied by 1000, so 0.25 becomes
                    // 250.0. Unlike DeviceCreateTask, there is no positive check here, so zero is
                    // saved and posted as well.
                    controlItem.setEnergyMeterValue(value * 1000);
                    casaControlService.updateEnergyMeterDetail(controlItem);
                    EventBus.getDefault().post(controlItem);
                }
            }
        }
        return categoryList;
    }

    @Override
    protected void onSuccess(List<Category> categories) throws Exception {
        super.onSuccess(categories);
        // Stores every type 6 and type 7 item, including those whose thermostat query failed.
        for (Category category : categories) {
            for (ControlItem controlItem : category.getControlItems()) {
                if (controlItem.getDeviceTypeId() == 6 || controlItem.getDeviceTypeId() == 7) {
                    dataManager.storeControlItem(controlItem);
                }
            }
        }
    }

    /**
     * Execution starts before the loading_status dialog is shown.
     */
    public DevicesStatusTask create() {
        execute();
        showIndeterminate(R.string.loading_status);
        return this;
    }
}
