/*
 * Drives a room editing screen in an ExpandableListView, where each group is a Category and each
 * child one of its ControlItems. The group position picks the child layout: a name field, an icon
 * grid or a delete row. Edits from the first two go into the adapter's own ControlItem, which
 * setControlItem can replace. The delete row sends that item through a RoomDeleteTask that removes
 * the room from the DataManager and closes the activity. Expanding a group collapses the one
 * opened before it, so only the newest stays open.
 */
package de.daltezo.casacontrolpremiumv2.home;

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
import de.daltezo.casacontrolpremiumv2.ui.TextWatcherAdapter;
import de.daltezo.casacontrolpremiumv2.ui.service.RoomDeleteTask;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.ExpandableHeightGridView;
import de.daltezo.casacontrolpremiumv2.widget.IconAdapter;

import java.util.List;

public class RoomFragmentAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    public LayoutInflater inflater;
    public List<Category> groupItem;
    private ExpandableListView listView;
    /**
     * Starts at 0, so expanding group 0 first collapses nothing, while expanding any other group
     * first collapses group 0.
     */
    private int lastExpandedGroupPosition;
    private DataManager dataManager;
    /**
     * Target of the name and icon edits and of delete; a fresh ControlItem until setControlItem
     * supplies another.
     */
    private ControlItem controlItem = new ControlItem();

    public RoomFragmentAdapter(Activity act, DataManager dataManager, ExpandableListView listView, List<Category> grList) {
        this.activity = act;
        this.listView = listView;
        this.groupItem = grList;
        inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataManager = dataManager;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child views read their items straight from groupItem, so this lookup is not used by
        // them.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null or empty item list counts as 0 children; a category with 3 items gives 3.
        return groupItem.get(groupPosition).getControlItems() != null &&
                groupItem.get(groupPosition).getControlItems().size() > 0 ?
                groupItem.get(groupPosition).getControlItems().size() : 0;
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
        // Re-expanding the same group skips the collapse; otherwise the previous group closes
        // before the new position is recorded.
        if (groupPosition != lastExpandedGroupPosition) {
            listView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group shares id 0; hasStableIds returns false, so the list does not rely on these
        // ids.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Recycled group rows are reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grouprow, null);
        }

        TextView tv = ((TextView) convertView.findViewById(R.id.textView));
        tv.setText(groupItem.get(groupPosition).getName());
        ImageView iv = (ImageView) convertView.findViewById(R.id.imageView);
        // Only the name and the arrow indicator stay visible in a group row.
        iv.setVisibility(View.GONE);
        ImageView groupIndicator = (ImageView) convertView.findViewById(R.id.indicator);

        // The arrow points down for an open group and right for a closed one.
        if (isExpanded) {

            groupIndicator.setImageResource(R.drawable.arrow_down);

        } else {


            groupIndicator.setImageResource(R.drawable.arrow_right);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // This item supplies the shown hint, name and delete label; edits are stored on
        // getControlItem() instead.
        ControlItem controlItem = groupItem.get(groupPosition).getControlItems().get(childPosition);


        return getRoomAddView(groupPosition, convertView, controlItem);
    }

    private View getRoomAddView(int groupPosition, View convertView, ControlItem controlItem) {
        // Position 0 gives the name editor, 1 the icon picker and 2 the delete row; any other
        // position returns convertView unchanged. Cases 0 to 2 always inflate a new view, ignoring
        // convertView, so listeners are attached only to that new view.
        switch (groupPosition) {
            case 0:
//                Edit text view
                convertView = inflater.inflate(R.layout.edit_text_view, null);
                EditText etRoomName = (EditText) convertView.findViewById(R.id.editText);
                etRoomName.setHint(controlItem.getHint());
                etRoomName.setTextColor(Color.BLACK);
                etRoomName.setText(controlItem.getName());
                etRoomName.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each text change copies the whole current text into the stored item's
                        // name.
                        getControlItem().setName(s.toString());
                    }
                });
                break;
            case 1:
//                AppsAdapter
                convertView = inflater.inflate(R.layout.icon_grid_view, null);
                final ExpandableHeightGridView gridView = (ExpandableHeightGridView) convertView.findViewById(R.id.gridView);
                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.llayout);
                layout.setBackgroundResource(R.drawable.dark_black);
                layout.setPadding(1, 1, 1, 1);
                gridView.setExpanded(true);
                gridView.setHorizontalSpacing(0);
                gridView.setVerticalSpacing(0);
                // The icon adapter is built from the currently stored resource name, which may
                // still be empty.
                final IconAdapter appsAdapter = new IconAdapter(activity, gridView, getControlItem().getResourceName());
                gridView.setAdapter(appsAdapter);
                // With no icon chosen yet, the first entry becomes the default: it is stored on
                // the item, marked selected, and the grid redrawn.
                if (TextUtils.isEmpty(getControlItem().getResourceName())) {
                    String resourceName = (String) appsAdapter.getItem(0);
                    getControlItem().setResourceName(resourceName);
                    appsAdapter.setSelectedName(resourceName);
                    appsAdapter.notifyDataSetChanged();
                }

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A tap replaces the stored resource name with the tapped entry and
                        // redraws the grid so the marking follows it.
                        String resourceName = (String) adapterView.getItemAtPosition(i);
                        getControlItem().setResourceName(resourceName);
                        appsAdapter.setSelectedName(resourceName);
                        appsAdapter.notifyDataSetChanged();
                    }
                });

                break;
            case 2:
//               Text view delete and buttons
                convertView = inflater.inflate(R.layout.row_delete_device, null);
                assert convertView != null;
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(controlItem.getName());
                Button button = (Button) convertView.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delete();
                    }
                });
                break;
            default:
                break;
        }
        return convertView;
    }

    public ControlItem getControlItem() {
        return controlItem;
    }

    /**
     * Listeners read the item through getControlItem() when they fire, so views already shown
     * write to the new item too.
     */
    public void setControlItem(ControlItem controlItem) {
        this.controlItem = controlItem;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable as list rows; input goes through their own text field, grid
        // and button.
        return false;
    }

    /**
     * Deletes the adapter's current ControlItem as a room of the data manager's current smart
     * home.
     */
    private void delete() {
        SmartHome smartHome = dataManager.getCurrentSmartHome();
        RoomDeleteTask deleteTask = new RoomDeleteTask(activity, smartHome, controlItem) {
            @Override
            protected void onSuccess(ControlItem controlItem) throws Exception {
                // The ids come from the item passed to the callback; its control items are removed
                // before the room, then the activity closes with RESULT_OK before the base handler
                // runs.
                dataManager.removeControlItemByRoomId(controlItem.getId());
                dataManager.removeRoomById(controlItem.getId());
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                super.onSuccess(controlItem);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof SmartHomeException) {
                    SmartHomeException ex = (SmartHomeException) e;
                    SmartHomeError error = ex.getSmartHomeError();
                    // SmartHomeError code 2 is handled like success: local data for the room is
                    // removed and the activity closes with RESULT_OK. Other codes show the error
                    // message as a toast, while exceptions that are not SmartHomeException skip
                    // both and go only to the base handler.
                    if (error.getCode() == 2) {
                        dataManager.removeControlItemByRoomId(RoomFragmentAdapter.this.controlItem.getId());
                        dataManager.removeRoomById(RoomFragmentAdapter.this.controlItem.getId());
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        ToastUtils.show(activity, error.getMessage());
                    }
                }
                super.onException(e);
            }
        };
        // The overrides above handle whatever result this call reports.
        deleteTask.delete();
    }
}
