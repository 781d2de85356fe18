/*
 * Shows device categories as expandable groups, each with at most one child: a draggable grid of
 * the category's control items backed by a DraggableGridViewAdapter. A long press puts the grid
 * into edit mode and locks the outer list's scrolling until the item is dropped. Group rows show
 * the category's name, icon and last update time. Energy meter and thermostat categories also get
 * a tap area that runs a DevicesStatusTask for that category alone, with updatingCategories
 * tracking which progress bars to show. Expanding a group collapses the one expanded before it.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewUtils;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.CategoryUpdate;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.DevicesStatusTask;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.TimeUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;
import de.daltezo.casacontrolpremiumv2.widget.dynamicgid.DynamicGridView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceListAdapter extends BaseExpandableListAdapter {
    public List<Category> groupItem;
    public Activity activity;

    public LayoutInflater inflater;
    private int lastExpandedGroupPosition;
    private LockableExpandableListView listView;
    private SmartHome smartHome;
    private DataManager dataManager;
    private Fragment fragment;
    /**
     * Holds the grid from the most recent getChildView call; the drop and long-click listeners
     * read this field, not a local.
     */
    private DynamicGridView gridView;
    /**
     * Categories whose status refresh is running. A row shows its progress bar only while its
     * category is here, so a recycled row never shows another category's refresh.
     */
    private final Set<Category> updatingCategories = new HashSet<Category>();

    public DeviceListAdapter(Fragment fragment, LockableExpandableListView listView,
                             SmartHome smartHome, List<Category> grList, DataManager dataManager) {

        this.smartHome = smartHome;
        this.listView = listView;
        groupItem = grList;
        this.fragment = fragment;
        this.dataManager = dataManager;
        this.activity = fragment.getActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled ViewGroup is reused, but its grid gets a new adapter and new listeners on
        // every call.
        ViewGroup returnedView = getViewGroupChild(convertView, parent);
        gridView = (DynamicGridView) returnedView.findViewById(R.id.gridView);
        gridView.setExpanded(true);
        gridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Dropping ends edit mode and gives scrolling back to the outer list, undoing the
                // long press.
                gridView.stopEditMode();
                listView.setScrollingEnabled(true);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                gridView.startEditMode();
                // The outer list stays locked until the drop listener runs; returning false
                // reports the long click as not consumed.
                listView.setScrollingEnabled(false);
                return false;
            }
        });

        // populate gridView
        List<ControlItem> controlItems = groupItem.get(groupPosition).getControlItems();
        // A new adapter is built over the category's own item list each time the child is drawn.
        DraggableGridViewAdapter gridAdapter =
                new DraggableGridViewAdapter(fragment, R.layout.control_item, controlItems, dataManager, smartHome);

        this.gridView.setWobbleInEditMode(false);
        this.gridView.setAdapter(gridAdapter);
        return returnedView;
    }

    private ViewGroup getViewGroupChild(View convertView, ViewGroup parent) {
        return (convertView instanceof ViewGroup) ?
                (ViewGroup) convertView : (ViewGroup) inflater.inflate(R.layout.dynamic_grid_view, null);
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // One child holds the whole grid, so the count is 1 for any non-empty category and 0
        // otherwise, which leaves an empty category with nothing to expand.
        return (groupItem.get(groupPosition).getControlItems() != null
                && groupItem.get(groupPosition).getControlItems().size() > 0) ? 1 : 0;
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
        // Same single-open rule: lastExpandedGroupPosition starts at 0, so the first expansion of
        // group 3 collapses group 0.
        if (groupPosition != this.lastExpandedGroupPosition) {
            listView.collapseGroup(this.lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        this.lastExpandedGroupPosition = groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {

        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View returnedView = convertView;
        if (convertView == null) {
            returnedView = inflater.inflate(R.layout.device_group_row, null);
        }

        assert returnedView != null;
        final Category category = groupItem.get(groupPosition);
        final CategoryUpdate categoryUpdate = category.getCategoryUpdate();
        TextView checkedTextView = (TextView) returnedView.findViewById(R.id.textView);
        checkedTextView.setText(category.getName());
        LinearLayout llUpdate = (LinearLayout) returnedView.findViewById(R.id.llUpdate);

        final ProgressBar progressBar = (ProgressBar) returnedView.findViewById(R.id.progressBar);
        final TextView tvDate = (TextView) returnedView.findViewById(R.id.tvDate);
        final TextView tvHour = (TextView) returnedView.findViewById(R.id.tvHour);
        // Shows the bar only while this category is in updatingCategories, whatever the recycled
        // row showed before.
        ViewUtils.setGone(progressBar, !updatingCategories.contains(category));

        // Without an update record, the row shows the current time.
        long time = System.currentTimeMillis();
        if(categoryUpdate != null){
            time = category.getCategoryUpdate().getLastUpdated();
        }

        // only categories 3 and 5 offer a status update
        if (category.getId() == DeviceUtils.CATEGORY_ENERGY_METER || category.getId() == DeviceUtils.CATEGORY_THERMOSTAT) {
            ViewUtils.setGone(llUpdate, false);
        } else {
            ViewUtils.setGone(llUpdate, true);
        }

        // A listener is set on every bind, even where llUpdate is hidden; it captures this row's
        // category and progress bar.
        llUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStatus(progressBar, category);

            }
        });

        if (categoryUpdate != null) {
            time = category.getCategoryUpdate().getLastUpdated();
        }

        // Date and hour are formatted separately from the same millisecond time.
        tvDate.setText(TimeUtils.shortDateFormat(time));

        tvHour.setText(TimeUtils.hourFormat(time));

        ImageView imageView = (ImageView) returnedView.findViewById(R.id.imageView);
        imageView.setImageResource(category.getIvIcon());
        ImageView indicator = (ImageView) returnedView.findViewById(R.id.indicator);
        if (isExpanded) {
            indicator.setImageResource(R.drawable.arrow_down);

        } else {
            indicator.setImageResource(R.drawable.arrow_right);
        }
        return returnedView;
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
     * Requests the status of this one category only. The progress bar stays visible until the task
     * succeeds or fails; then the rows are drawn again from their categories, so the result shows in
     * whichever row holds this category by then.
     */
    private void updateStatus(final ProgressBar progressBar, final Category category) {
        // Shows the bar at once and records the category, so a redraw before the result keeps the
        // bar visible.
        ViewUtils.setGone(progressBar, false);
        updatingCategories.add(category);

        // The task gets a one-element list, so only this category is queried.
        List<Category> categoryList = new ArrayList<Category>();
        categoryList.add(category);

        final DevicesStatusTask task = new DevicesStatusTask(activity, smartHome, categoryList) {
            @Override
            protected void onSuccess(List<Category> categoryItems) throws Exception {
                super.onSuccess(categoryItems);

                // Removed before the redraw below, so that redraw hides the bar.
                updatingCategories.remove(category);

                // The time of a successful refresh is stored in the category's update record and
                // shown in the category's row.
                long time = System.currentTimeMillis();

                // Requires the category to have an update record; the new time is written into it
                // and stored for this smart home before the redraw.
                category.getCategoryUpdate().setLastUpdated(time);
                DeviceListAdapter.this.dataManager.storeCategoryUpdate(DeviceListAdapter.this.smartHome,
                        category.getCategoryUpdate());

                notifyDataSetChanged();

                // store updated devices of types 6 and 7
                for (Category category : categoryItems) {
                    // Inside this loop, category names each returned category, not the requested
                    // one, and every device in them is checked by its type id.
                    for (ControlItem device : category.getControlItems()) {
                        if (device.getDeviceTypeId() == DeviceUtils.D_NX5060 ||
                                device.getDeviceTypeId() == DeviceUtils.D_NX5065) {
                            DeviceListAdapter.this.dataManager.storeControlItem(device);
                        }
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // On failure the category is cleared as well, so the bar hides on the redraw and
                // the previous update time stays shown.
                updatingCategories.remove(category);
                notifyDataSetChanged();
            }
        };

        task.create();
    }
}
