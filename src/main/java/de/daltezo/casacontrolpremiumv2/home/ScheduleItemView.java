/*
 * Displays a schedule item's selected weekdays as a row of labelled cells and, when tapped, opens
 * ScheduleAddActivity for that item for a result. init must run first to bind the activity, find
 * the day container and attach the click handler; initView then fills the row from the item's
 * comma-separated day string.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ui.ScheduleAddActivity;
import de.daltezo.casacontrolpremiumv2.util.Constants;

public class ScheduleItemView extends LinearLayout implements View.OnClickListener {

	private Activity activity;
	private ScheduleItem scheduleItem;
	private LinearLayout llDays;

	public ScheduleItemView(final Context context) {
		super(context);
	}

	public ScheduleItemView(final Context context,
			final AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public void init(final Activity activity) {
		this.activity = activity;
		// The lookup searches this view's children, so init must run once the layout's children
		// exist.
		llDays = (LinearLayout) findViewById(R.id.ll_days);
		this.setOnClickListener(this);
	}

	public void initView(final ScheduleItem scheduleItem) {
		this.scheduleItem = scheduleItem;
		// Each comma-separated part is parsed with Integer.valueOf, so a part that is not a number
		// throws NumberFormatException. Example: "1,3" adds Monday and Wednesday cells; an index
		// outside 0 to 6 gets a cell with no label.
		final String[] selectedDaysArray = scheduleItem.getDays().split(",");
		for (final String tempDay : selectedDaysArray) {
			final Integer day = Integer.valueOf(tempDay);
			final LinearLayout view = (LinearLayout) activity
					.getLayoutInflater().inflate(R.layout.day_view, null);
			view.setTag(tempDay);

			// No weight is set, so cells take their content width. Cells are appended without
			// clearing, so a second initView call adds a second set.
			final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(param);

			final TextView tvDay = (TextView) view.findViewById(R.id.text_view);
			switch (day) {
			case 0:
				tvDay.setText(R.string.text_sunday);
				break;
			case 1:
				tvDay.setText(R.string.text_monday);
				break;
			case 2:
				tvDay.setText(R.string.text_tuesday);
				break;
			case 3:
				tvDay.setText(R.string.text_wednesday);
				break;
			case 4:
				tvDay.setText(R.string.text_thursday);
				break;
			case 5:
				tvDay.setText(R.string.text_friday);
				break;
			case 6:
				tvDay.setText(R.string.text_saturday);
				break;
			default:
				break;
			}
			llDays.addView(view);
		}

	}

	/**
	 * Needs init and initView to have run, since it uses both the activity and the item; the
	 * result returns under Constants.REQ_SCHEDULE_ADD.
	 */
	public void onClick(final View view) {
		final Intent intent = new Intent(activity, ScheduleAddActivity.class);
		intent.putExtra("scheduleItem", scheduleItem);
		intent.putExtra("CONTROL_ITEM_ID", scheduleItem.getControlItemId());
		activity.startActivityForResult(intent, Constants.REQ_SCHEDULE_ADD);
	}

}
