/*
 * Backs an expandable list that edits one Interaction, with each group chosen by position: 0 name,
 * 1 the single "if" device, 2 the "then" device list, 3 icon, 4 delete. Child rows are built fresh
 * on every call, and they write user edits straight into the Interaction and its ControlItems.
 * Device pickers move items out of the shared controlItems pool into the interaction, and each
 * row's delete icon moves them back, with notifyDataSetChanged rebuilding the rows after either
 * change. Only the delete button reaches DataManager. Expanding a group collapses the one expanded
 * before it.
 */
package de.daltezo.casacontrolpremiumv2.ui.action;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.TextWatcherAdapter;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.AddDeviceQuickAction;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.QuickAction;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.TemperatureQuickAction;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.CasaExpandableListAdapter;
import de.daltezo.casacontrolpremiumv2.widget.ExpandableHeightGridView;
import de.daltezo.casacontrolpremiumv2.widget.IconAdapter;

import java.util.List;

public class InteractionAddAdapter extends CasaExpandableListAdapter {

	/**
	 * Used for inflating rows, anchoring popups and setting the result when the interaction is
	 * deleted.
	 */
	private Activity activity;
	/**
	 * One Category per group, and its index is the group position matched by the switch in
	 * getInteractionAddView, so the order must stay name, if, then, icon, delete.
	 */
	private List<Category> groupItem;
	/**
	 * Pool of devices still offered by the picker: picking removes an item and deleting it from
	 * the interaction adds it back, so a device sits in only one place at a time.
	 */
	private List<ControlItem> controlItems;
	/**
	 * Edited in place by every row; the caller reads it back through getInteractionItem.
	 */
	private Interaction interaction;
	private LayoutInflater inflater;
	private DataManager dataManager;
	/**
	 * Needed only by onGroupExpanded, to collapse the previously open group.
	 */
	private ExpandableListView listView;

	public InteractionAddAdapter(Activity activity, DataManager dataManager,
			ExpandableListView listView, List<Category> grList,
			List<ControlItem> controlItems, Interaction interaction) {
		this.activity = activity;
		this.dataManager = dataManager;
		this.listView = listView;
		this.groupItem = grList;
		this.controlItems = controlItems;
		this.interaction = interaction;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Children are never looked up through this method; getChildView reads groupItem directly.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// The group's item is fetched even for groups 1 and 3, which ignore it, so every group
		// needs childPosition + 1 items; getChildrenCount keeps the index in range.
		ControlItem controlItem = groupItem.get(groupPosition)
				.getControlItems().get(childPosition);
		return getInteractionAddView(groupPosition, convertView, parent,
				controlItem);
	}

	/**
	 * Positions 0 to 4 always get a newly inflated row and the recycled convertView is dropped.
	 * Any other position returns convertView as passed, which may be null.
	 */
	private View getInteractionAddView(int groupPosition, View convertView,
			ViewGroup parent, ControlItem controlItem) {
		switch (groupPosition) {
		case 0:
			convertView = getInteractionNameView(controlItem);
			break;
		case 1:
			convertView = getIfAddDeviceView();
			break;
		case 2:
			convertView = getThenAddDeviceView(controlItem);
			break;
		case 3:
			convertView = getIconTableView();
			break;
		case 4:
			convertView = getDeleteView(controlItem);
			break;
		}
		return convertView;
	}

	/**
	 * Shows either the select-device prompt or, once the interaction has a single control item,
	 * that device's row. Passing null as parentControlItem makes the row's delete clear the single
	 * item instead of removing from the list.
	 */
	private View getIfAddDeviceView() {
		View convertView = inflater.inflate(
				R.layout.row_interaction_add_device_view, null);
		assert convertView != null;
		final LinearLayout llBody = (LinearLayout) convertView
				.findViewById(R.id.llBody);
		final TextView tvSelectDevice = (TextView) convertView
				.findViewById(R.id.tvSelectDevice);
		tvSelectDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDevicePopup(null, v);
			}
		});
		// Hiding the prompt once a device is set means a second pick cannot replace the first
		// without deleting it.
		if (interaction.getControlItem() != null) {
			ViewUtils.setGone(llBody, false);
			ViewUtils.setGone(tvSelectDevice, true);
			View view = getDeviceViewByCategoryId(null,
					interaction.getControlItem());
			if (view != null) {
				llBody.addView(view);
			}
		} else {
			ViewUtils.setGone(llBody, true);
			ViewUtils.setGone(tvSelectDevice, false);
		}
		return convertView;
	}

	/**
	 * parentControlItem only chooses the target: null sets the interaction's single item, non-null
	 * appends to its list.
	 */
	private void showAddDevicePopup(final ControlItem parentControlItem,
			View v) {
		final AddDeviceQuickAction ac = new AddDeviceQuickAction(activity,
				controlItems);
		ac.setmItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// pos is used as an index into controlItems, so the popup must list its items in
				// controlItems order.
				ControlItem controlItem = controlItems.get(pos);
				if (parentControlItem == null) {
					interaction.setControlItem(controlItem);
				} else {
					interaction.getControlItems().add(controlItem);
				}
				// Dropping the picked item from the pool keeps it from being offered twice; the
				// rows' delete icons put it back.
				controlItems.remove(controlItem);
				// Rebuilds all rows so the prompt or device list reflects the change.
				notifyDataSetChanged();
			}
		});
		ac.showAction(v);
	}

	/**
	 * The group's own item is passed on as parentControlItem; when non-null it routes picks into
	 * the interaction's list and deletes out of it. Unlike the "if" row, the prompt here stays
	 * visible so several devices can be added.
	 */
	private View getThenAddDeviceView(final ControlItem parentControlItem) {
		View convertView = inflater.inflate(
				R.layout.row_interaction_add_device_view, null);
		assert convertView != null;
		LinearLayout llBody = (LinearLayout) convertView
				.findViewById(R.id.llBody);
		TextView tvSelectDevice = (TextView) convertView
				.findViewById(R.id.tvSelectDevice);
		tvSelectDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDevicePopup(parentControlItem, v);
			}
		});
		for (ControlItem controlItem : interaction.getControlItems()) {
			// Sensors in the list get no row here. Categories without a case in
			// getDeviceViewByCategoryId return null and are skipped the same way.
			if (controlItem.getCategoryId() != DeviceUtils.CATEGORY_SENSOR) {
				View view = getDeviceViewByCategoryId(parentControlItem, controlItem);
				if (view != null) {
					llBody.addView(view);
				}
			}
		}
		return convertView;
	}

	private View getDeviceViewByCategoryId(final ControlItem parentControlItem,
			final ControlItem controlItem) {
		View view = null;
		// Chooses the row layout by category; any unlisted category yields null, which callers
		// check before adding.
		switch (controlItem.getCategoryId()) {
		case DeviceUtils.CATEGORY_LAMPE:
			// Lamp-category items of device type 12 or 3 get the socket row, which can show a
			// second on/off switch, instead of the lamp row.
			if (12 == controlItem.getDeviceTypeId() || 3 == controlItem.getDeviceTypeId()) {
				view = getSteckdosenView(parentControlItem, controlItem);				
			} else {
				view = getLampsView(parentControlItem, controlItem);
			}
			break;
		case DeviceUtils.CATEGORY_STECKDOSE:
			view = getSteckdosenView(parentControlItem, controlItem);
			break;
		case DeviceUtils.CATEGORY_THERMOSTAT:
			view = getThermostatView(parentControlItem, controlItem);
			break;
		case DeviceUtils.CATEGORY_SHUTTERS:
			view = getShuttersView(parentControlItem, controlItem);
			break;
		}
		return view;
	}

	private View getShuttersView(final ControlItem parentControlItem,
			final ControlItem controlItem) {
		View childView = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_shutter_child_view, null);
		assert childView != null;
		TextView tv_name = (TextView) childView.findViewById(R.id.textView);
		tv_name.setText(controlItem.getName());
		ImageView bt_up = (ImageView) childView.findViewById(R.id.bt_up);
		ImageView bt_down = (ImageView) childView.findViewById(R.id.bt_down);
		ImageView bt_minus = (ImageView) childView
				.findViewById(R.id.bt_minus);
		ImageView ic_delete = (ImageView) childView
				.findViewById(R.id.ic_delete);
		// Returns the item to the pool first, then detaches it: from the interaction's list when a
		// parent item was given, otherwise by clearing the single item. Every device row repeats
		// this pattern.
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItems.add(controlItem);
				if (parentControlItem != null) {
					interaction.getControlItems().remove(controlItem);
				} else {
					interaction.setControlItem(null);
				}
				notifyDataSetChanged();
			}
		});
		return childView;
	}

	private View getThermostatView(final ControlItem parentControlItem,
			final ControlItem controlItem) {
		View childView = LayoutInflater.from(activity).inflate(
				R.layout.row_scene_add_device_heating_child_view, null);
		assert childView != null;
		TextView tv_name = (TextView) childView
				.findViewById(R.id.textView);
		tv_name.setText(controlItem.getName());
		final TextView tvTemp = (TextView) childView
				.findViewById(R.id.tvTemp);
		// the thermostat value is stored in half-degree steps
		setTemperature(tvTemp,
				String.valueOf(Double.valueOf(controlItem.getThermostatValue()) / 2));
		// Tapping the temperature opens the picker anchored on this label.
		tvTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeQuickAction(tvTemp, controlItem);
			}
		});
		ImageView ic_delete = (ImageView) childView
				.findViewById(R.id.ic_delete);
		// Same return-and-detach delete as the other device rows.
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItems.add(controlItem);
				if (parentControlItem != null) {
					interaction.getControlItems().remove(controlItem);
				} else {
					interaction.setControlItem(null);
				}
				notifyDataSetChanged();
			}
		});
		return childView;
	}

	/**
	 * The label is refreshed from the popup's getTemperature. This method writes nothing to
	 * controlItem itself; the item is only handed to the popup.
	 */
	private void timeQuickAction(final TextView textView,
			final ControlItem controlItem) {
		final TemperatureQuickAction ac = new TemperatureQuickAction(activity,
				controlItem);
		ac.setmItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				TemperatureQuickAction ca = (TemperatureQuickAction) source;
				String temperature = ca.getTemperature();
				setTemperature(textView, temperature);
			}
		});
		ac.showAction(textView);
	}

	/**
	 * Strips a trailing ".0" so whole degrees show without decimals: a stored 42 gives 21.0, shown
	 * as "21°", while 43 gives 21.5, shown as "21.5°".
	 */
	private void setTemperature(TextView textView, String temperature) {
		if (temperature.endsWith(".0")) {
			temperature  = temperature.replace(".0", "");
		}
		textView.setText(temperature + "\u00B0");
	}

	/**
	 * Lamp row: name, room icon, one on/off switch and delete.
	 */
	private View getLampsView(final ControlItem parentControlItem,
			final ControlItem controlItem) {
		View childView = inflater.inflate(
				R.layout.row_scene_add_device_lampen_child_view, null);
		assert childView != null;
		TextView tv_name = (TextView) childView.findViewById(R.id.textView);
		tv_name.setText(controlItem.getName());
		final ImageView bt_icon = (ImageView) childView
				.findViewById(R.id.bt_icon);
		// The icon comes from the item's room, so getRoomItem must not be null here.
		bt_icon.setImageResource(ShareUtils.getAndroidDrawable(controlItem
				.getRoomItem().getResourceName()));
		final CheckBox ic_onOff = (CheckBox) childView
				.findViewById(R.id.ic_onOff);
		// Each click writes the switch state straight into the item. setChecked below does not
		// fire an OnClickListener, so restoring the state writes nothing back.
		ic_onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItem.setOnOffValue(ic_onOff.isChecked());
			}
		});
		ic_onOff.setChecked(controlItem.isOnOffValue());
		ImageView ic_delete = (ImageView) childView
				.findViewById(R.id.ic_delete);
		// Same return-and-detach delete as the other device rows.
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItems.add(controlItem);
				if (parentControlItem != null) {
					interaction.getControlItems().remove(controlItem);
				} else {
					interaction.setControlItem(null);
				}
				notifyDataSetChanged();
			}
		});
		return childView;
	}

	/**
	 * Socket row, which is like the lamp row but has a second switch for double devices.
	 */
	private View getSteckdosenView(final ControlItem parentControlItem,
			final ControlItem controlItem) {
		View childView = inflater.inflate(
				R.layout.row_scene_add_device_steckdosen_child_view, null);
		assert childView != null;
		TextView tv_name = (TextView) childView.findViewById(R.id.textView);
		tv_name.setText(controlItem.getName());
		ImageView bt_icon = (ImageView) childView.findViewById(R.id.bt_icon);
		bt_icon.setImageResource(ShareUtils.getAndroidDrawable(controlItem
				.getRoomItem().getResourceName()));
		final CheckBox ic_onOff = (CheckBox) childView
				.findViewById(R.id.ic_onOff);
		ic_onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItem.setOnOffValue(ic_onOff.isChecked());
			}
		});
		ic_onOff.setChecked(controlItem.isOnOffValue());
		final CheckBox ic_onOff2 = (CheckBox) childView
				.findViewById(R.id.ic_onOff2);
		// Only double devices use the second switch; otherwise it is hidden and onOffValue2 is
		// left untouched.
		if (DeviceUtils.isDoubleDevice(controlItem)) {
			ic_onOff2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controlItem.setOnOffValue2(ic_onOff2.isChecked());
				}
			});
			ic_onOff2.setChecked(controlItem.isOnOffValue2());
		} else {
			ViewUtils.setGone(ic_onOff2, true);
		}
		ImageView ic_delete = (ImageView) childView
				.findViewById(R.id.ic_delete);
		// Same return-and-detach delete as the other device rows.
		ic_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlItems.add(controlItem);
				if (parentControlItem != null) {
					interaction.getControlItems().remove(controlItem);
				} else {
					interaction.setControlItem(null);
				}
				notifyDataSetChanged();
			}
		});
		return childView;
	}


	@Override
	public int getChildrenCount(int groupPosition) {
		// A null or empty item list both give 0 children, so the group expands to nothing.
		int size = 0;
		if (groupItem.get(groupPosition).getControlItems() != null
				&& groupItem.get(groupPosition).getControlItems().size() > 0) {
			size = groupItem.get(groupPosition).getControlItems().size();
		}
		return size;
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

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Gives accordion behaviour. For example, with group 0 open, expanding 2 collapses 0 and
		// records 2, and re-expanding 2 skips the collapse. Since the field starts at 0, the first
		// expansion collapses group 0 even if it was never opened.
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
	 * Defaults to 0 until a group is expanded.
	 */
	private int lastExpandedGroupPosition;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group headers reuse convertView, unlike child rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grouprow, null);
		}
		assert convertView != null;
		TextView item = (TextView) convertView.findViewById(R.id.textView);
		item.setText((groupItem.get(groupPosition)).getName());

		ImageView familyImage = (ImageView) convertView
				.findViewById(R.id.imageView);
		// The per-group image is always hidden; only the name and the expand arrow are shown.
		familyImage.setVisibility(View.GONE);

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.indicator);
		// The arrow points down while expanded and right while collapsed.
		if (isExpanded) {
			imageView.setImageResource(R.drawable.arrow_down);
		} else {
			imageView.setImageResource(R.drawable.arrow_right);
		}
		return convertView;
	}

	/**
	 * Shows the group item's name with a button that deletes the whole stored interaction.
	 */
	private View getDeleteView(final ControlItem controlItem) {
		View view = inflater.inflate(R.layout.row_delete_device, null);
		assert view != null;
		TextView tvName = (TextView) view.findViewById(R.id.textView);
		tvName.setText(controlItem.getName());
		Button button = (Button) view.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		return view;
	}

	/**
	 * The field is seeded from the group's item name and hint, not from the interaction, but every
	 * text change writes the full text into the interaction's name.
	 */
	private View getInteractionNameView(final ControlItem controlItem) {
		View view = inflater.inflate(R.layout.edit_text_view, null);
		assert view != null;
		final EditText etSceneName = (EditText) view
				.findViewById(R.id.editText);
		etSceneName.setHint(controlItem.getHint());
		etSceneName.setText(controlItem.getName());
		// Added after setText, so seeding the field does not overwrite the interaction's name;
		// only user edits do.
		etSceneName.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				getInteractionItem().setName(s.toString());
			}
		});
		return view;
	}

	/**
	 * Icon grid whose selection is the interaction's resource name, written on every tap and shown
	 * highlighted through the IconAdapter.
	 */
	private View getIconTableView() {
		View view = inflater.inflate(R.layout.icon_grid_view, null);
		final ExpandableHeightGridView gridView = (ExpandableHeightGridView) view
				.findViewById(R.id.gridView);
		LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);
		llayout.setBackgroundResource(R.drawable.dark_black);
		llayout.setPadding(1, 1, 1, 1);
		gridView.setExpanded(true);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		final IconAdapter appsAdapter = new IconAdapter(activity, gridView,
				getInteractionItem().getResourceName());
		gridView.setAdapter(appsAdapter);
		// With no icon chosen yet, the first grid item is written into the interaction, so
		// building this row always leaves a resource name set.
		if (TextUtils.isEmpty(getInteractionItem().getResourceName())) {
			String firstItem = (String) appsAdapter.getItem(0);
			getInteractionItem().setResourceName(firstItem);
			appsAdapter.setSelectedName(firstItem);
			appsAdapter.notifyDataSetChanged();
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped item's name goes into both the interaction and the adapter's
				// selection, and the grid redraws to move the highlight.
				String gridItem = (String) parent.getItemAtPosition(position);
				getInteractionItem().setResourceName(gridItem);
				appsAdapter.setSelectedName(gridItem);
				appsAdapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	public Interaction getInteractionItem() {
		return interaction;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * The adapter's only DataManager call; all other edits stay on the in-memory Interaction.
	 */
	private void delete() {
		try {
			dataManager.removeInteractionById(getInteractionItem().getId());
			// The result is set before the screen is closed so the caller receives RESULT_OK. If
			// removal throws, the error is shown and the screen stays open without a result.
			activity.setResult(Activity.RESULT_OK);
			activity.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, not just a storage one, is shown with the store-error message.
			ToastUtils.show(activity, e, R.string.error_store);
		}
	}
}
