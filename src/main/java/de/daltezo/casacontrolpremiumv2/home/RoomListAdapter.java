package de.daltezo.casacontrolpremiumv2.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.RoomAddActivity;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;

import java.util.List;

/**
 * Expandable list of rooms. The children of a room are its devices, each drawn as a
 * ControlItemView, and the edit icon of a room opens RoomAddActivity for that room. At most one
 * room is kept expanded.
 */
public class RoomListAdapter extends BaseExpandableListAdapter {

	public List<ControlItem> groupItem;
	public LayoutInflater inflater;
	private Fragment fragment;
	private ExpandableListView listView;
	private SmartHome smartHome;
	private DataManager dataManager;
	private int lastExpandedGroupPosition;

	/**
	 * The fragment must be attached, since its activity inflates the rows.
	 */
	public RoomListAdapter(Fragment fragment, ExpandableListView listView,
			List<ControlItem> roomItems, SmartHome smartHome,
			DataManager dataManager) {
		this.fragment = fragment;
		this.listView = listView;
		this.groupItem = roomItems;
		this.smartHome = smartHome;
		this.dataManager = dataManager;
		inflater = fragment.getActivity().getLayoutInflater();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupItem.get(groupPosition).getControlItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * A fresh view is inflated for every device, so no state of another device's view is carried
	 * over.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ControlItem controlItem = (ControlItem) getChild(groupPosition, childPosition);

		ControlItemView controlItemView = (ControlItemView) inflater.inflate(
				R.layout.control_item, parent, false);
		controlItemView.init(fragment, smartHome);
		controlItemView.dataManager = dataManager;
		controlItemView.initView(controlItem);
		return controlItemView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A room without devices has a null list.
		List<ControlItem> controlItems = groupItem.get(groupPosition).getControlItems();
		return controlItems != null ? controlItems.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupItem.size();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		if (groupPosition != lastExpandedGroupPosition) {
			listView.collapseGroup(lastExpandedGroupPosition);
		}
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.room_group_row, null);
		}

		final ControlItem roomItem = groupItem.get(groupPosition);

		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		textView.setText(roomItem.getName());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		imageView.setImageResource(ShareUtils.getAndroidDrawable(roomItem.getResourceName()));

		ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
		if (isExpanded) {
			indicator.setImageResource(R.drawable.arrow_down);
		} else {
			indicator.setImageResource(R.drawable.arrow_right);
		}

		ImageView ivEdit = (ImageView) convertView.findViewById(R.id.ivEdit);
		ivEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRoomEditActivity(roomItem);
			}
		});

		return convertView;
	}

	/**
	 * Started through the fragment, so its onActivityResult reloads the rooms after the room is
	 * saved or deleted.
	 */
	private void startRoomEditActivity(ControlItem roomItem) {
		Intent intent = new Intent(fragment.getActivity(), RoomAddActivity.class);
		intent.putExtra("controlItem", roomItem);
		fragment.startActivityForResult(intent, 0);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
