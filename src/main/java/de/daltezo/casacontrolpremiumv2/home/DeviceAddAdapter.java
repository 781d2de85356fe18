/*
 * Drives an expandable form for creating or editing a device. Each group is a Category whose
 * children are the choices for one field, and the group position decides the field: 0 category, 1
 * device type, 2 name, 3 room, 4 schedule or delete, 5 delete. Checkbox groups act like radio
 * buttons, and both picking a choice and drawing an already checked row copy its id into one
 * shared ControlItem, which getControlItem hands back. Picking a category swaps in that category's
 * device types and redraws the list. The delete row runs a DeviceDeleteTask and closes the
 * activity with RESULT_OK on success.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.LightAlertDialog;
import de.daltezo.casacontrolpremiumv2.ui.ScheduleAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.TextWatcherAdapter;
import de.daltezo.casacontrolpremiumv2.ui.service.DeviceDeleteTask;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceAddAdapter extends BaseExpandableListAdapter {
    /**
     * Starts at 0, so the first expansion of any other group also collapses group 0.
     */
    private int lastExpandedGroupPosition;
    private Activity activity;
    private List<Category> groupItem;
    private LayoutInflater inflater;
    /**
     * The item being built or edited; selections are written into it, and setControlItem can
     * replace it.
     */
    private ControlItem controlItem = new ControlItem();
    private ExpandableListView listView;
    private DataManager dataManager;
    /**
     * When true, the category and device type rows are shown but cannot be changed.
     */
    private boolean edit;

    public DeviceAddAdapter(Activity context, ExpandableListView listView, List<Category> grList,
                            DataManager dataManager, boolean edit) {
        this.activity = context;
        this.listView = listView;
        groupItem = grList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataManager = dataManager;
        this.edit = edit;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given; either way the name, the hidden icon and the arrow for
        // the expanded state are set on it.
        View returnedView = convertView;
        if (convertView == null) {
            returnedView = inflater.inflate(R.layout.grouprow, null);
        }
        TextView checkedTextView = (TextView) returnedView.findViewById(R.id.textView);
        checkedTextView.setText(groupItem.get(groupPosition).getName());
        ((ImageView) returnedView.findViewById(R.id.imageView)).setVisibility(View.GONE);
        ImageView indicator = (ImageView) returnedView.findViewById(R.id.indicator);
        if (isExpanded) {
            indicator.setImageResource(R.drawable.arrow_down);
        } else {
            indicator.setImageResource(R.drawable.arrow_right);
        }
        return returnedView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Looks up the row's item in its category and lets getDeviceAddView choose the row type by
        // group position.
        ControlItem controlItem = groupItem.get(groupPosition).getControlItems().get(childPosition);
        return getDeviceAddView(groupPosition, childPosition, view, parent, controlItem);
    }

    /**
     * Builds a new row on each call and falls back to the passed view only for unknown group
     * positions. Drawing a checked row also copies its choice into the shared item, so the
     * gathered ids follow whatever is currently drawn.
     */
    private View getDeviceAddView(int groupPosition, int childPosition, View view, ViewGroup parent, final ControlItem controlItem) {
        View returnedView = view;
        switch (groupPosition) {
            case 0: // Category
                returnedView =
                        getCheckBoxView(groupPosition, parent, controlItem);

                // Drawing a checked category row records it as the chosen category even before the
                // user touches it.
                if (controlItem.isOnOffValue()) {
                    this.controlItem.setCategoryId(controlItem.getId());
                }
                break;

            case 1: // Device type
                returnedView =
                        getCheckBoxView(groupPosition, parent, controlItem);
                break;

            case 2: // DeviceName
                // A new EditText is inflated on each call, so a recycled row never carries an
                // older text watcher.
                returnedView = inflater.inflate(R.layout.edit_text_item, null);
                EditText etDeviceName = (EditText) returnedView.findViewById(R.id.editText);
                etDeviceName.setHint(controlItem.getHint());
                etDeviceName.setText(controlItem.getName());
                etDeviceName.setTextColor(Color.BLACK);
                etDeviceName.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes the text to the row's item, so a redraw shows it through setText
                        // above, and to the shared item that is returned.
                        controlItem.setName(editable.toString());
                        DeviceAddAdapter.this.controlItem.setName(editable.toString());
                    }
                });

                break;

            case 3: // Room
                returnedView = getCheckBoxView(groupPosition, parent, controlItem);
                // A checked room supplies both its id and its UUID to the shared item when drawn.
                if (controlItem.isOnOffValue()) {
                    this.controlItem.setRoomId(controlItem.getId());
                    this.controlItem.setRoomUUID(controlItem.getRoomUUID());
                }
                break;


            case 4: // Schedule
                // This group depends on the category already gathered: a thermostat gets the
                // schedule editor, and any other category gets the delete row instead.
                if (this.controlItem.getCategoryId() == DeviceUtils.CATEGORY_THERMOSTAT) {
                    returnedView = getScheduleView(groupPosition);
                } else {
                    returnedView = getDeleteView(view);
                }
                break;

            case 5: // Delete
                returnedView = getDeleteView(view);
                break;

            default:
                break;
        }

        return returnedView;
    }

    private View getDeleteView(View view) {
        View returnedView;
        // Always inflates a new row; the label shows the shared item's name, not the row's own
        // item.
        returnedView = LayoutInflater.from(this.activity).inflate(R.layout.row_delete_device, null);
        assert returnedView != null;
        TextView textView = (TextView) returnedView.findViewById(R.id.textView);
        textView.setText(controlItem.getName());
        Button button = (Button) returnedView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                delete();
            }
        });
        return returnedView;
    }

    private void delete() {
        // The current smart home is read once and used both by the task and by the reload after
        // success.
        final SmartHome sm = this.dataManager.getCurrentSmartHome();

        final DeviceDeleteTask task = new DeviceDeleteTask(this.activity, sm, controlItem) {
            @Override
            protected void onSuccess(ControlItem controlItem) throws Exception {
                // Removal uses the database id for the control item but the item id for the
                // favorite; each removal is followed by a fresh read of the matching list.
                DeviceAddAdapter.this.dataManager.removeControlItemById(controlItem.getDbId());
                DeviceAddAdapter.this.dataManager.getControlItems(sm);
                DeviceAddAdapter.this.dataManager.removeFavoriteById(controlItem.getId());
                DeviceAddAdapter.this.dataManager.getFavoriteItems();

                // The base handling runs before the result is set and the activity finished.
                super.onSuccess(controlItem);
                DeviceAddAdapter.this.activity.setResult(Activity.RESULT_OK);
                DeviceAddAdapter.this.activity.finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                if (e instanceof SmartHomeException) {
                    SmartHomeException smartHomeException = (SmartHomeException) e;
                    SmartHomeError error = smartHomeException.getSmartHomeError();
                    // Error code 3 is handled like a success: the shared item is removed locally
                    // and the screen closes with RESULT_OK. Any other SmartHomeException shows its
                    // message as a toast, and other exceptions get only the base handling.
                    if (error.getCode().intValue() == 3) {
                        DeviceAddAdapter.this.dataManager.removeControlItemById(DeviceAddAdapter.this.controlItem.getDbId());
                        DeviceAddAdapter.this.activity.setResult(Activity.RESULT_OK);
                        DeviceAddAdapter.this.activity.finish();
                    } else {
                        ToastUtils.show(DeviceAddAdapter.this.activity, error.getMessage());
                    }
                }
            }
        };
        task.delete();
    }

    private View getCheckBoxView(final int groupPosition, ViewGroup parent, final ControlItem controlItem) {
        View returnedView;
        // Inflated against the parent without attaching it, then returned for the list to add.
        returnedView = inflater.inflate(R.layout.child_system_basisstation_view, parent, false);
        assert returnedView != null;
        CheckBox checkbox = (CheckBox) returnedView.findViewById(R.id.checkBox);
        checkbox.setText(controlItem.getName());

        // Drawing a checked device type row copies its id into the shared item, as groups 0 and 3
        // do in getDeviceAddView.
        if (groupPosition == 1 && controlItem.isOnOffValue()) {
            this.controlItem.setDeviceTypeId(controlItem.getId());
        }
        checkbox.setChecked(controlItem.isOnOffValue());

        if (this.edit && (groupPosition == 0 || groupPosition == 1)) {
            // Category and device type cannot be changed while editing
            checkbox.setEnabled(false);
        } else {
            // Makes the group act as a radio group: unchecking is undone, and checking clears
            // every item in the group, marks this one and writes its id into the shared item.
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked) {
                        // Re-checking fires this listener again with true, so the else branch then
                        // runs for the same item, resetting the group and redrawing.
                        compoundButton.setChecked(true);
                    } else {
                        // Reset all elements as NOT checked
                        resetChecked((groupItem.get(groupPosition).getControlItems()));
                        // Only the model changes here; the other checkboxes show the cleared state
                        // once notifyDataSetChanged redraws them.
                        controlItem.setOnOffValue(isChecked);
                        switch (groupPosition) {
                            case 0: // Category
                                // Choosing a category replaces the device type list with that
                                // category's types and preselects the first one, also in the
                                // gathered item. get(0) requires at least one type to come back.
                                List<ControlItem> controlItems = DeviceUtils.getDeviceTypes(controlItem.getId());
                                controlItems.get(0).setOnOffValue(true); // First device type is preselected
                                groupItem.get(1).setControlItems(controlItems);
                                DeviceAddAdapter.this.controlItem.setCategoryId(controlItem.getId());
                                DeviceAddAdapter.this.controlItem.setDeviceTypeId(controlItems.get(0).getId());
                                break;

                            case 1: // Device type
                                DeviceAddAdapter.this.controlItem.setDeviceTypeId(controlItem.getId());
                                break;

                            case 3: // Rooms
                                DeviceAddAdapter.this.controlItem.setRoomId(controlItem.getId());
                        }

                        // Redraws every row, which also rebuilds the device type group after a
                        // category change.
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return returnedView;
    }

    /**
     * The button opens ScheduleAddActivity for the shared item unless its stored schedule items
     * already hold seven day entries. Below the button, one ScheduleItemView is added for each
     * schedule item of this group.
     */
    private View getScheduleView(int groupPosition) {
        View returnedView;
        returnedView = inflater.inflate(R.layout.row_add_schedule, null);
        assert returnedView != null;
        Button button = (Button) returnedView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Loads the stored schedule items by the database id of the shared item.
                List<ScheduleItem> allScheduleItems = DeviceAddAdapter.this.dataManager.getScheduleItems(controlItem.getDbId());
                List<String> allDays = new ArrayList<String>();
                for (ScheduleItem item : allScheduleItems) {
                    // Each item's days are a comma-separated list. Entries are counted, not
                    // deduplicated, so a day named in two items counts twice; for example, items
                    // with three and four entries give seven and block adding.
                    String[] days = item.getDays().split(",");
                    allDays.addAll(Arrays.asList(days));
                }

                if (allDays.size() == 7) {
                    alert("Can not add action!");
                } else {
                    Intent intent = new Intent(activity, ScheduleAddActivity.class);
                    // Passes the database id boxed as a Long under CONTROL_ITEM_ID; the result
                    // comes back to the activity under REQ_SCHEDULE_ADD.
                    intent.putExtra("CONTROL_ITEM_ID", Long.valueOf(DeviceAddAdapter.this.controlItem.getDbId()));

                    activity.startActivityForResult(intent, Constants.REQ_SCHEDULE_ADD);
                }
            }
        });

        LinearLayout llScheduleItemsView = (LinearLayout) returnedView.findViewById(R.id.llScheduleItemsView);
        for (ScheduleItem scheduleItem : groupItem.get(groupPosition).getScheduleItems()) {
            // Each schedule row is inflated, given the activity, filled from its item and added in
            // list order.
            ScheduleItemView scheduleItemView = (ScheduleItemView) inflater.inflate(R.layout.schedule_item_view, null);
            scheduleItemView.init(activity);
            scheduleItemView.initView(scheduleItem);
            llScheduleItemsView.addView(scheduleItemView);
        }
        return returnedView;
    }

    private void alert(String msg) {

        AlertDialog dialog = LightAlertDialog.create(activity);
        dialog.setMessage(msg);

        // The neutral OK button has an empty handler, so pressing it only dismisses the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    private void resetChecked(List<ControlItem> controlItems) {
        // Clears the flag on every item in the list; the caller then marks the chosen one.
        for (ControlItem item : controlItems) {
            item.setOnOffValue(false);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public ControlItem getControlItem() {
        // When the category id is still 0, the lamp category is written into the shared item
        // itself before it is returned.
        if (controlItem.getCategoryId() == 0) {
            controlItem.setCategoryId(DeviceUtils.CATEGORY_LAMPE);
        }
        return controlItem;
    }

    public void setControlItem(ControlItem controlItem) {
        // Replaces the shared item used by later selections and by the delete row; listeners read
        // the field when they fire, so they write to whichever item is current.
        this.controlItem = controlItem;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A group with control items has one child per item. Otherwise it has a single child when
        // it holds schedule items, and none when it holds neither. For example, 4 rooms give 4
        // children, and a group with no items but 2 schedule items gives 1.
        return ((groupItem.get(groupPosition).getControlItems() != null
                && groupItem.get(groupPosition).getControlItems().size() > 0)
                ?
                (groupItem.get(groupPosition).getControlItems().size())
                :
                ((groupItem.get(groupPosition).getScheduleItems() != null
                        && groupItem.get(groupPosition).getScheduleItems().size() > 0) ? 1 : 0));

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
        // Keeps one group open: expanding group 2 after group 1 collapses group 1 and records 2,
        // and re-expanding the last group skips the collapse.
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
}
