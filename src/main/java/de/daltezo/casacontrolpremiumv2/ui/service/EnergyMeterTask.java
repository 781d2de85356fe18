/*
 * Builds the points of an energy graph for one control item by asking the service for one total
 * per hour, day or week slot, in a background task that shows a progress dialog. The constructor
 * fixes the segment. call() uses the segment to pick the query and the array length. Each total is
 * clamped at zero and multiplied by 1000 before it becomes a point, and the task waits after every
 * query. create() starts the task and then shows a loading dialog that cannot be cancelled.
 */
package de.daltezo.casacontrolpremiumv2.ui.service;

import android.content.Context;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ProgressDialogTask2;
import de.daltezo.casacontrolpremiumv2.util.ApiUtils;
import de.daltezo.casacontrolpremiumv2.widget.graphview.GraphView;

/**
 * Loads energy meter data in background
 */
public class EnergyMeterTask extends ProgressDialogTask2<GraphView.GraphViewData[]> {

	/**
	 * Each segment value is also the slot count, so it sets both the array length and the loop
	 * start of its branch.
	 */
	public static final int ENERGY_METER_24_HOURS = 24;
	public static final int ENERGY_METER_12_HOURS = 12;
	public static final int ENERGY_METER_6_HOURS = 6;
	public static final int ENERGY_METER_7_DAY = 7;
	public static final int ENERGY_METER_4_WEEK = 4;

	@Inject 
	CasaControlService casaControlService;

	private SmartHome smartHome;
	private ControlItem controlItem;
	/**
	 * This is only a default, because the constructor always overwrites it.
	 */
	private int segment = ENERGY_METER_6_HOURS;

	/**
	 * Creates an even progress task.
	 * @param context
	 */
	public EnergyMeterTask(Context context, SmartHome smartHome, ControlItem controlItem, int segment) {
		super(context);
		this.controlItem = controlItem;
		this.segment = segment;
		this.smartHome = smartHome;
	}

	@Override
	public GraphView.GraphViewData[] call() throws Exception {
		
		GraphView.GraphViewData[] datas = null;
		// A segment that matches none of the constants leaves datas null, so call() returns null.
		switch (this.segment) {
		case ENERGY_METER_6_HOURS:
			datas = new GraphView.GraphViewData[ENERGY_METER_6_HOURS];
			// Counts down so the oldest slot comes first: i=6 is stored at index 0 and i=1 at
			// index 5. The point's x value is i itself.
			for (int i = 6; i > 0; i--) {
				Double val = casaControlService.getTotalEnergyByHour(smartHome, controlItem, i);
				// A negative total becomes 0 before scaling, so -0.2 gives 0 and 0.35 gives 350. A
				// null total would throw NullPointerException when it is unboxed here.
				if (val < 0) val = 0d;
				val = val * 1000;
				GraphView.GraphViewData viewData = new GraphView.GraphViewData(i, val);
				datas[6 - i] = viewData;
				// Waits after each query, so the time the loop takes grows with the slot count.
				ApiUtils.sleep(1000);
			}
			break;
		case ENERGY_METER_12_HOURS:
			datas = new GraphView.GraphViewData[ENERGY_METER_12_HOURS];
			for (int i = 12; i > 0; i--) {
				Double val = casaControlService.getTotalEnergyByHour(smartHome, controlItem, i);
				if (val < 0) val = 0d;
				val = val * 1000;
				GraphView.GraphViewData viewData = new GraphView.GraphViewData(i, val);
				datas[12 - i] = viewData;
				ApiUtils.sleep(1000);
			}
			break;
		case ENERGY_METER_24_HOURS:
			datas = new GraphView.GraphViewData[ENERGY_METER_24_HOURS];
			for (int i = 24; i > 0; i--) {
				Double val = casaControlService.getTotalEnergyByHour(smartHome, controlItem, i);
				if (val < 0) val = 0d;
				val = val * 1000;
				GraphView.GraphViewData viewData = new GraphView.GraphViewData(i, val);
				datas[24 - i] = viewData;
				ApiUtils.sleep(1000);
			}
			break;
		case ENERGY_METER_7_DAY:
			datas = new GraphView.GraphViewData[ENERGY_METER_7_DAY];
			for (int i = 7; i > 0; i--) {
				// Uses daily totals with the same layout: i=7 goes to index 0.
				Double val = casaControlService.getTotalEnergyByDay(smartHome, controlItem, i);
				if (val < 0) val = 0d;
				val = val * 1000;
				GraphView.GraphViewData viewData = new GraphView.GraphViewData(i, val);
				datas[7 - i] = viewData;
				ApiUtils.sleep(1000);
			}
			break;
		case ENERGY_METER_4_WEEK:
			datas = new GraphView.GraphViewData[ENERGY_METER_4_WEEK];
			for (int i = 4; i > 0; i--) {
				// Uses weekly totals for four slots: i=4 goes to index 0.
				Double val = casaControlService.getTotalEnergyByWeek(smartHome, controlItem, i);
				if (val < 0) val = 0d;
				val = val * 1000;
				GraphView.GraphViewData viewData = new GraphView.GraphViewData(i, val);
				datas[4 - i] = viewData;
				ApiUtils.sleep(1000);
			}
			break;
		
		}
		
		return datas;
	}


	/**
	 * Starts execution before the dialog appears, and makes the dialog non-cancelable for the
	 * whole slow loop.
	 */
	public EnergyMeterTask create() {
		this.execute();
		this.showIndeterminate(R.string.loading);
		this.progress.setCancelable(false);

		return this;
	}

}
