/*
 * Builds the edit screen for one schedule item as an expandable list in which each group has one
 * child panel. Group 0 holds a row of seven weekday cells and an inner list of hourly time
 * entries; group 1 holds a delete button. Toggling a day rewrites the shared ScheduleItem's
 * comma-separated day string, and tapping a time entry changes that TimeItem's preset status in
 * place, so the caller reads the edited state back through getScheduleItem. Delete runs a
 * WeekDayTask on the item carried in the activity's intent and, on success, removes it locally and
 * finishes the activity with a result.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.GateWayInfo;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.TimeItem;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.scene.WeekDayTask;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScheduleAddAdapter extends BaseExpandableListAdapter {
	public LayoutInflater inflater;
	public List<Category> groupItem;
	public Activity activity;
	/**
	 * Starts at 0, so the first expansion of any other group also asks group 0 to collapse, which
	 * has no effect if it is closed.
	 */
	private int lastExpandedGroupPosition;
	private ExpandableListView listView;
	private SmartHome smartHome;
	private ScheduleItem scheduleItem;
	private DataManager dataManager;
	private List<String> allDays;
	private ControlItem controlItem;
	/**
	 * Set by getTimeHour and read by getScheduleDays; day clicks can only happen after getTimeHour
	 * has built this row, so it is never read before being set.
	 */
	private LinearLayout daysLayout;

	public ScheduleAddAdapter(Activity act, SmartHome smartHome,
			ExpandableListView listView, List<Category> grList,
			DataManager dataManager, ScheduleItem scheduleItem,
			List<String> allDays, ControlItem controlItem) {

		activity = act;
		this.listView = listView;
		this.smartHome = smartHome;
		this.scheduleItem = scheduleItem;
		groupItem = grList;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataManager = dataManager;
		this.allDays = allDays;
		this.controlItem = controlItem;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0L;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Every child of a group gets the same panel whatever childPosition is, and groups 0 and 1
		// inflate a new view on each call instead of reusing convertView.
		return getScheduleAddView(groupPosition, convertView);
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	public int getGroupCount() {
		return groupItem.size();
	}

	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	public void onGroupExpanded(int groupPosition) {
		// Together with the field update below, this leaves only the most recently expanded group
		// open.
		if (groupPosition != lastExpandedGroupPosition) {
			listView.collapseGroup(lastExpandedGroupPosition);
		}
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	public long getGroupId(int groupPosition) {
		return 0L;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.grouprow, null);

		TextView tv = (TextView) row.findViewById(R.id.textView);

		tv.setText(groupItem.get(groupPosition).getName());

		ImageView img = (ImageView) row.findViewById(R.id.imageView);
		img.setVisibility(View.GONE);

		ImageView indicator = (ImageView) row.findViewById(R.id.indicator);
		if (isExpanded) {
			indicator.setImageResource(R.drawable.arrow_down);
		} else {
			indicator.setImageResource(R.drawable.arrow_right);
		}
		return row;
	}

	private View getScheduleAddView(final int groupPosition, View row) {

		View view = row;

		// Group 0 gets the days and times panel; group 1 gets a delete row labelled with the name
		// of the category at index 1.
		switch (groupPosition) {

		case 0:
			view = getTimeHour();

			break;
		case 1:
			view = inflater.inflate(R.layout.row_delete_device, null);

			assert view != null;
			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(groupItem.get(1).getName());
			Button buttonView = (Button) view.findViewById(R.id.button);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete();
				}
			});
			break;
		default:
			break;
		}

		return view;
	}

	/**
	 * Deletes the item read from the launching intent rather than the field, so removal uses the
	 * id the screen was opened with. Any exception while building or creating the task is printed
	 * and swallowed, leaving the screen open.
	 */
	private void delete() {
		try {
			final ScheduleItem scheduleItem1 = (ScheduleItem) activity
					.getIntent().getSerializableExtra("scheduleItem");

			List<ScheduleItem> scheduleItems = new ArrayList<>();
			scheduleItems.add(scheduleItem1);
			WeekDayTask weekDayTask = new WeekDayTask(activity, smartHome,
					controlItem, scheduleItems, true) {

				@Override
				protected void onSuccess(Boolean aBoolean) throws Exception {
					super.onSuccess(aBoolean);
					dataManager.removeScheduleItemById(scheduleItem1.getId());
					Intent resultIntent = new Intent();
					resultIntent.putExtra("deleted", true);
					resultIntent.putExtra("scheduleItem", scheduleItem1);
					activity.setResult(Activity.RESULT_OK, resultIntent);
					activity.finish();
				}

				@Override
				protected void onException(Exception e)
						throws RuntimeException {
					super.onException(e);
					ToastUtils.show(activity, "Error");
				}
			};
			weekDayTask.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private View getTimeHour() {
		// Inflated anew on each call, so cell states are rebuilt from scheduleItem.getDays();
		// because toggles write that string back, a rebuilt panel still shows earlier toggles.
		View view = inflater.inflate(R.layout.action_time_list, null);
		daysLayout = (LinearLayout) view.findViewById(R.id.ll_days);
		daysLayout = addDays(daysLayout);

		ListView timeListView = (ListView) view.findViewById(R.id.timeList);

		// The adapter wraps the item's own list, so status changes made below land directly in
		// scheduleItem.
		final List<TimeItem> timeItems = scheduleItem.getTimeItems();
		final TimeListAdapter timeListAdapter = new TimeListAdapter(activity,
				R.id.tvTime, timeItems);
		timeListView.setAdapter(timeListAdapter);
		timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TimeItem timeItem = timeItems.get(position);
				int presetStatusId = timeItem.getPresetStatus();

				// An unset status counts as 4 so the increment wraps it to 1. Example: 0 becomes
				// 4, then 5, then 1; 2 becomes 3; 4 wraps to 1.
				if (presetStatusId < 1) {
					presetStatusId = 4;
				}

				// cycle through preset statuses 1..4
				presetStatusId++;
				if (presetStatusId > 4) {
					presetStatusId = 1;
				}

				timeItem.setPresetStatus(presetStatusId);

				timeListAdapter.notifyDataSetChanged();

			}
		});

		// keep the parent list from stealing scroll gestures of the inner list
		timeListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:

					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				// The event is still passed to the list's own handler so it can scroll and fire
				// item clicks; returning true marks it consumed. Only down and up change the
				// parent's interception.
				v.onTouchEvent(event);
				return true;
			}
		});

		return view;
	}

	private LinearLayout addDays(LinearLayout llDays) {
		// Clearing first keeps each cell's child index equal to its day index, which
		// getScheduleDays relies on.
		llDays.removeAllViews();
		String[] selectedDaysArray = {};
		// A null day string leaves every day unselected. Example: "1,3" highlights Monday and
		// Wednesday.
		if (scheduleItem.getDays() != null) {
			selectedDaysArray = scheduleItem.getDays().split(",");
		}
		List<String> selectedDays = new ArrayList<>(
				Arrays.asList(selectedDaysArray));

		for (int i = 0; i < 7; i++) {

			// state holds the day index, encryptKey holds the selection flag
			final GateWayInfo gatewayInfo = new GateWayInfo();
			gatewayInfo.setState(i);

			final LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.day_view, null);
			// Weight 1 on each cell splits the row width evenly across the seven days.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			view.setLayoutParams(param);

			if (selectedDays.contains(String.valueOf(i))) {
				view.setBackgroundResource(R.drawable.control_item_bg_active);
				gatewayInfo.setEncryptKey("true");

			} else {
				gatewayInfo.setEncryptKey("false");
			}
			view.setTag(gatewayInfo);

			TextView daysText = (TextView) view.findViewById(R.id.text_view);
			switch (i) {
			case 0:
				daysText.setText(R.string.text_sunday);
				break;
			case 1:
				daysText.setText(R.string.text_monday);

				break;
			case 2:
				daysText.setText(R.string.text_tuesday);
				break;
			case 3:
				daysText.setText(R.string.text_wednesday);
				break;
			case 4:
				daysText.setText(R.string.text_thursday);
				break;
			case 5:
				daysText.setText(R.string.text_friday);
				break;
			case 6:
				daysText.setText(R.string.text_saturday);
				break;

			default:
				break;
			}

			// Days listed in allDays get the disabled background and no click listener, so they
			// cannot be toggled. A disabled day that was already selected keeps its "true" flag
			// and is still written out by getScheduleDays.
			if (!allDays.contains(String.valueOf(i))) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!Boolean.valueOf(gatewayInfo.getEncryptKey())) {
							view.setBackgroundResource(R.drawable.control_item_bg_active);
							gatewayInfo.setEncryptKey("true");

						} else {
							view.setBackgroundResource(R.drawable.control_item_bg);
							gatewayInfo.setEncryptKey("false");
						}
						// The whole day string is rebuilt from every cell after each toggle.
						getScheduleDays();

					}
				});
			} else {
				view.setBackgroundResource(R.drawable.control_item_bg_disable);
			}

			llDays.addView(view, i);
		}

		return llDays;
	}

	/**
	 * Walks the cells in child order, so the result lists day indices in ascending order. Example:
	 * Sunday and Friday selected gives "0,5"; with nothing selected the days are set to an empty
	 * string, not null.
	 */
	private void getScheduleDays() {
		String scheduleDays = "";
		boolean first = true;
		for (int i = 0; i < daysLayout.getChildCount(); i++) {
			View v = daysLayout.getChildAt(i);
			final GateWayInfo gatewayInfo = (GateWayInfo) v.getTag();
			if (Boolean.valueOf(gatewayInfo.getEncryptKey())) {
				scheduleDays += (first ? "" : ",") + gatewayInfo.getState();
				first = false;
			}
		}
		scheduleItem.setDays(scheduleDays);
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView tvTime;
		TextView tvPresetStatus;
		ImageView icon;
	}

	/**
	 * getView inflates its own row layout, so the resource id handed to the superclass is not used
	 * for drawing.
	 */
	private class TimeListAdapter extends ArrayAdapter<TimeItem> {

		public TimeListAdapter(final Context context,
				final int textViewResourceId, final List<TimeItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.action_time_list_item, null);
				TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
				TextView tvStatus = (TextView) view
						.findViewById(R.id.tvPresetStatus);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				viewHolder = new ViewHolder();
				viewHolder.tvTime = tvTime;
				viewHolder.tvPresetStatus = tvStatus;
				viewHolder.icon = icon;
				view.setTag(viewHolder);

			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			final TimeItem timeItem = getItem(position);

			// The value is shown as a whole hour, zero-padded: 7 displays as "07:00" and 14 as
			// "14:00".
			if (timeItem.getTime() < 10) {
				viewHolder.tvTime.setText("0" + timeItem.getTime() + ":00");
			} else {
				viewHolder.tvTime.setText(timeItem.getTime() + ":00");
			}

			// Drawing a row also writes the default 4 into an unset item, so any displayed item
			// carries a status from 1 upward even if never tapped.
			if (timeItem.getPresetStatus() < 1) {
				timeItem.setPresetStatus(4);
			}
			viewHolder.tvPresetStatus.setText(DeviceUtils
					.getPresetStatusNameById(timeItem.getPresetStatus()));
			viewHolder.icon.setImageResource(DeviceUtils
					.getPresetStatusResourceById(timeItem.getPresetStatus()));

			return view;
		}
	}

	/**
	 * Returns the same instance that day toggles and time taps have been changing.
	 */
	public ScheduleItem getScheduleItem() {
		return scheduleItem;
	}

}
