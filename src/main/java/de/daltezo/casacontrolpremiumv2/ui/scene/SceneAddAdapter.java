/*
 * Builds the expandable list for composing a scene: group 0 edits the scene name, group 1 adds and
 * sets up devices, group 2 picks an icon and group 3 deletes the scene. Each group-1 parent
 * ControlItem holds two lists: getControlItems, the devices still offered, and
 * getExistingControlItems, the devices already added. Picking or removing a device moves it
 * between these lists and calls notifyDataSetChanged, so the rows are rebuilt from them. Name,
 * icon and device settings are written straight into the held Scene and the added ControlItems,
 * which a caller reads back through getSceneItem and getControlItems. Only one group stays
 * expanded at a time.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewUtils;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.TextWatcherAdapter;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.AddDeviceQuickAction;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.QuickAction;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.TemperatureQuickAction;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;
import de.daltezo.casacontrolpremiumv2.widget.ExpandableHeightGridView;
import de.daltezo.casacontrolpremiumv2.widget.IconAdapter;

import java.util.ArrayList;
import java.util.List;

public class SceneAddAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private Activity activity;
	private DataManager dataManager;
	/**
	 * Groups in a fixed order, since the group position alone picks the row builder in
	 * getSceneAddView and getControlItems reads index 1.
	 */
	private List<Category> groupItem;
	private ExpandableListView listView;
	/**
	 * Rows read the name and icon from this scene when they are built, so a scene passed to
	 * setSceneItem shows only in rows built after that call.
	 */
	private Scene sceneItem = new Scene();
	/**
	 * Starts at 0, so the first expansion of any other group also calls collapseGroup(0), which
	 * has no effect if group 0 is not expanded.
	 */
	private int lastExpandedGroupPosition;

	public SceneAddAdapter(Activity context, DataManager dataManager,
			ExpandableListView listView, List<Category> grList) {
		this.activity = context;
		this.dataManager = dataManager;
		this.listView = listView;
		groupItem = grList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Child rows are inflated fresh each time, not recycled; convertView is returned only for a
	 * group position with no builder.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ControlItem controlItem = groupItem.get(groupPosition)
				.getControlItems().get(childPosition);

		return getSceneAddView(groupPosition, convertView, controlItem);
	}

	/**
	 * Group positions above 3 fall to default and get convertView back unchanged.
	 */
	private View getSceneAddView(int groupPosition, View convertView,
			ControlItem controlItem) {
		View sceneAddView = convertView;
		switch (groupPosition) {
		case 0:
			// scene name view
			sceneAddView = getSceneNameView(controlItem);
			break;
		case 1:
			// Add device view
			sceneAddView = getAddDeviceView(controlItem);
			break;
		case 2:
			// icon table view
			sceneAddView = getIconTableView();
			break;
		case 3:
			// delete view
			sceneAddView = getDeleteView(controlItem);
			break;

		default:
			break;
		}

		return sceneAddView;
	}

	/**
	 * The body is filled from getExistingControlItems each time the row is built, so after any add
	 * or remove the rebuilt row matches the lists. Tapping the title offers the parent's remaining
	 * devices.
	 */
	private View getAddDeviceView(ControlItem controlItem) {
		final ControlItem parentControlItem = controlItem;
		View scrollView = inflater.inflate(
				R.layout.row_scene_add_device_view, null);
		final LinearLayout llBody = (LinearLayout) scrollView
				.findViewById(R.id.llBody);
		TextView tv_title = (TextView) scrollView.findViewById(R.id.tvTitle);
		tv_title.setText(controlItem.getName());
		tv_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDevicePopup(llBody, v, parentControlItem);
			}
		});

		// Items whose category has no row builder are skipped here but stay in the added list.
		List<ControlItem> controlItems = parentControlItem
				.getExistingControlItems();
		for (ControlItem item : controlItems) {
			View childView = getDeviceViewByCategoryId(parentControlItem, item);

			if (childView != null) {
				llBody.addView(childView);
			}
		}

		return scrollView;
	}

	/**
	 * pos indexes the offered list as it was when the popup opened, so the item is read before
	 * remove(pos). Example: offered [A, B, C], tap pos 1: B gets a row, joins the added list, and
	 * the offered list becomes [A, C].
	 */
	private void showAddDevicePopup(final LinearLayout llBody, View v,
			final ControlItem parentControlItem) {
		final AddDeviceQuickAction quickAction = new AddDeviceQuickAction(
				activity, parentControlItem.getControlItems());
		quickAction
				.setmItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						final ControlItem item = parentControlItem
								.getControlItems().get(pos);
						View childView = getDeviceViewByCategoryId(
								parentControlItem, item);

						// A device with an unsupported category gets no view, so it is neither
						// added nor removed from the offered list.
						if (childView != null) {
							llBody.addView(childView);
							parentControlItem.getExistingControlItems().add(
									item);
							parentControlItem.getControlItems().remove(pos);
							notifyDataSetChanged();
						}
					}
				});
		quickAction.showAction(v);
	}

	/**
	 * Picks a row builder by category; any category other than the four handled here gives null,
	 * which both callers skip.
	 */
	private View getDeviceViewByCategoryId(
			final ControlItem parentControlItem, final ControlItem item) {
		View childView = null;

		switch (item.getCategoryId()) {
		case DeviceUtils.CATEGORY_LAMPE:
			// lamps of device type 3 or 12 are shown like sockets
			switch (item.getDeviceTypeId()) {
			case 12:
			case 3:
				childView = getSteckdosenView(parentControlItem, item);
				break;
			default:
				childView = getLampsView(parentControlItem, item);
				break;
			}
			break;
		case DeviceUtils.CATEGORY_STECKDOSE:
			childView = getSteckdosenView(parentControlItem, item);
			break;
		case DeviceUtils.CATEGORY_THERMOSTAT:
			childView = getThermostatView(parentControlItem, item);
			break;
		case DeviceUtils.CATEGORY_SHUTTERS:
			childView = getShuttersView(parentControlItem, item);
			break;

		default:
			break;
		}
		return childView;
	}

	/**
	 * Shutter rows show only the name and the remove icon.
	 */
	private View getShuttersView(final ControlItem parentControlItem,
			final ControlItem item) {
		View row_child_view = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_shutter_child_view, null);
		TextView tv_name = (TextView) row_child_view
				.findViewById(R.id.textView);
		tv_name.setText(item.getName());
		ImageView upButton = (ImageView) row_child_view
				.findViewById(R.id.bt_up);
		ImageView downButton = (ImageView) row_child_view
				.findViewById(R.id.bt_down);
		ImageView minusButton = (ImageView) row_child_view
				.findViewById(R.id.bt_minus);
		ImageView ic_delete = (ImageView) row_child_view
				.findViewById(R.id.ic_delete);
		// Removing puts the device back at the end of the offered list, so its place in the popup
		// can change; remove(Object) drops the first entry equal to it.
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentControlItem.getControlItems().add(item);
				parentControlItem.getExistingControlItems().remove(item);
				notifyDataSetChanged();
			}
		});

		return row_child_view;
	}

	private View getThermostatView(final ControlItem parentControlItem,
			final ControlItem item) {
		View row_child_view = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_heating_child_view, null);
		TextView tv_name = (TextView) row_child_view
				.findViewById(R.id.textView);
		tv_name.setText(item.getName());
		final TextView tvTemp = (TextView) row_child_view
				.findViewById(R.id.tvTemp);
		// The stored value is halved for display: 41 becomes "20.5" and 40 becomes "20.0", which
		// setTemperature shows as "20°".
		setTemperature(tvTemp,
				String.valueOf(Double.valueOf(item.getThermostatValue()) / 2));
		tvTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeQuickAction(tvTemp, item);
			}
		});
		ImageView ic_delete = (ImageView) row_child_view
				.findViewById(R.id.ic_delete);
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentControlItem.getControlItems().add(item);
				parentControlItem.getExistingControlItems().remove(item);
				notifyDataSetChanged();
			}
		});
		return row_child_view;
	}

	/**
	 * Opens the temperature picker for the device; this method updates only the label, with
	 * whatever text the picker returns from getTemperature.
	 */
	private void timeQuickAction(final TextView textView,
			ControlItem controlItem) {

		final TemperatureQuickAction quickAction = new TemperatureQuickAction(
				activity, controlItem);
		quickAction
				.setmItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						TemperatureQuickAction temperatureQuickAction = (TemperatureQuickAction) source;
						String temperature = temperatureQuickAction
								.getTemperature();

						setTemperature(textView, temperature);
					}

				});
		quickAction.showAction(textView);
	}

	/**
	 * Drops a trailing ".0" so whole degrees show without decimals: "21.0" gives "21°", while
	 * "21.5" stays "21.5°".
	 */
	private void setTemperature(final TextView tvTemp, String temperature) {
		if (temperature.endsWith(".0")) {
			temperature = temperature.replace(".0", "");
		}
		tvTemp.setText(temperature + "°");
	}

	private View getLampsView(final ControlItem parentControlItem,
			final ControlItem item) {
		View row_child_view = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_lampen_child_view, null);
		TextView tv_name = (TextView) row_child_view
				.findViewById(R.id.textView);
		tv_name.setText(item.getName());
		ImageView bt_icon = (ImageView) row_child_view
				.findViewById(R.id.bt_icon);
		// The icon comes from the device's room, so getRoomItem must not be null here.
		bt_icon.setImageResource(ShareUtils.getAndroidDrawable(item
				.getRoomItem().getResourceName()));
		final CheckBox ic_onOff = (CheckBox) row_child_view
				.findViewById(R.id.ic_onOff);
		// The listener only reacts to user clicks, so setChecked below fills the box from the item
		// without writing back to it.
		ic_onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setOnOffValue(ic_onOff.isChecked());
			}
		});
		ic_onOff.setChecked(item.isOnOffValue());

		ImageView ic_delete = (ImageView) row_child_view
				.findViewById(R.id.ic_delete);
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentControlItem.getControlItems().add(item);
				parentControlItem.getExistingControlItems().remove(item);
				notifyDataSetChanged();
			}
		});
		return row_child_view;
	}

	/**
	 * Socket rows have one switch, plus a second for devices that isDoubleDevice accepts; each
	 * switch writes its own on/off value into the item.
	 */
	private View getSteckdosenView(final ControlItem parentControlItem,
			final ControlItem item) {
		View row_child_view = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_steckdosen_child_view, null);
		TextView tv_name = (TextView) row_child_view
				.findViewById(R.id.textView);
		tv_name.setText(item.getName());
		ImageView bt_icon = (ImageView) row_child_view
				.findViewById(R.id.bt_icon);
		bt_icon.setImageResource(ShareUtils.getAndroidDrawable(item
				.getRoomItem().getResourceName()));

		final CheckBox ic_onOff = (CheckBox) row_child_view
				.findViewById(R.id.ic_onOff);
		ic_onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setOnOffValue(ic_onOff.isChecked());
			}
		});

		ic_onOff.setChecked(item.isOnOffValue());

		final CheckBox ic_onOff2 = (CheckBox) row_child_view
				.findViewById(R.id.ic_onOff2);

		if (DeviceUtils.isDoubleDevice(item)) {

			ic_onOff2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.setOnOffValue2(ic_onOff2.isChecked());
				}
			});

			ic_onOff2.setChecked(item.isOnOffValue2());
		} else {
			// Single devices hide the second switch entirely, so it takes no space and its value
			// is never changed.
			ViewUtils.setGone(ic_onOff2, true);
		}
		ImageView ic_delete = (ImageView) row_child_view
				.findViewById(R.id.ic_delete);
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentControlItem.getControlItems().add(item);
				parentControlItem.getExistingControlItems().remove(item);
				notifyDataSetChanged();
			}
		});
		return row_child_view;
	}

	/**
	 * The button deletes the scene from storage and leaves the screen; the row text comes from the
	 * group-3 item.
	 */
	private View getDeleteView(ControlItem controlItem) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.row_delete_device, null);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(controlItem.getName());
		Button button = (Button) view.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delete();
			}
		});
		return view;
	}

	private View getSceneNameView(ControlItem controlItem) {

		View view = inflater.inflate(R.layout.edit_text_view, null);
		final EditText etSceneName = (EditText) view
				.findViewById(R.id.editText);
		etSceneName.setHint(controlItem.getHint());
		etSceneName.setTextColor(Color.BLACK);
		etSceneName.setEms(14);
		// The text is set from the scene, so a rebuilt row shows the name typed so far. It is set
		// before the watcher is added, so filling it in does not call setName. Each later edit
		// overwrites the scene name.
		etSceneName.setText(getSceneItem().getName());
		etSceneName.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				getSceneItem().setName(s.toString());
			}
		});
		return view;
	}

	/**
	 * The grid starts with the scene's current icon marked. A scene with no icon gets the first
	 * icon in the grid and stores it, so once this row is built the scene always has a resource
	 * name.
	 */
	private View getIconTableView() {
		View view = inflater.inflate(R.layout.icon_grid_view, null);
		ExpandableHeightGridView gridView = (ExpandableHeightGridView) view
				.findViewById(R.id.gridView);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.llayout);
		layout.setBackgroundResource(R.drawable.dark_black);
		layout.setPadding(1, 1, 1, 1);
		gridView.setExpanded(true);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		final IconAdapter appsAdapter = new IconAdapter(activity, gridView,
				sceneItem.getResourceName());
		gridView.setAdapter(appsAdapter);
		if (TextUtils.isEmpty(getSceneItem().getResourceName())) {
			String resourceName = (String) appsAdapter.getItem(0);
			getSceneItem().setResourceName(resourceName);
			appsAdapter.setSelectedName(resourceName);
			appsAdapter.notifyDataSetChanged();
		}

		// A tap stores the tapped icon in the scene and refreshes the grid so only that icon is
		// marked.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String resourceName = (String) parent
						.getItemAtPosition(position);
				getSceneItem().setResourceName(resourceName);
				appsAdapter.setSelectedName(resourceName);
				appsAdapter.notifyDataSetChanged();
			}
		});

		return view;
	}

	/**
	 * Returns a new list of every device added under any group-1 parent, ordered by parent and
	 * then by the order they were added. It is empty if nothing was added.
	 */
	public List<ControlItem> getControlItems() {
		List<ControlItem> controlItems = new ArrayList<ControlItem>();
		Category category = groupItem.get(1);
		for (ControlItem controlItem : category.getControlItems()) {
            controlItems.addAll(controlItem.getExistingControlItems());
		}
		return controlItems;
	}

	public Scene getSceneItem() {
		return sceneItem;
	}

	public void setSceneItem(Scene sceneItem) {
		this.sceneItem = sceneItem;
	}

	/**
	 * Child and group ids are all 0, so ids cannot be stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Child rows handle their own clicks through their inner views.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Removes the scene and then its item histories by the scene's id, then reports RESULT_OK and
	 * goes back. If getId is null or either removal throws, the catch only prints the trace, so
	 * the screen stays open. If the second removal fails, the first still stands.
	 */
	private void delete() {
		try {
			dataManager.removeSceneById(getSceneItem().getId().intValue());
			dataManager.removeControlItemHistoriesBySceneId(getSceneItem()
					.getId().intValue());
			activity.setResult(Activity.RESULT_OK);
			activity.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * A null or empty item list gives 0 rows. Otherwise each ControlItem in the group is one child
	 * row; in group 1 that is one row per device category.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		if (groupItem.get(groupPosition).getControlItems() != null
				&& groupItem.get(groupPosition).getControlItems().size() > 0) {
			childrenCount = groupItem.get(groupPosition).getControlItems()
					.size();
		}
		return childrenCount;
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
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	/**
	 * Collapses the group expanded before, so at most one group stays open; the position is saved
	 * after super so the next expansion knows which one to close.
	 */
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

	/**
	 * Group headers recycle convertView. The side image is always hidden, and the arrow points
	 * down when expanded and right when collapsed.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grouprow, null);
		}
		assert convertView != null;
		TextView checkedTextView = (TextView) convertView
				.findViewById(R.id.textView);
		checkedTextView.setText(groupItem.get(groupPosition).getName());

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.imageView);
		imageView.setVisibility(View.GONE);
		ImageView indicator = (ImageView) convertView
				.findViewById(R.id.indicator);

		if (isExpanded)
			indicator.setImageResource(R.drawable.arrow_down);
		else
			indicator.setImageResource(R.drawable.arrow_right);

		return convertView;
	}

}
