/*
 * Loads the current smart home's devices, groups them into one Category per category id, and shows
 * them in an expandable list. Loads go through a LoaderManager loader with id 0. Its loadData
 * calls initItems, which rewrites the shared fields items and smartHome, and onLoadFinished then
 * builds a fresh DeviceListAdapter. setListShown switches between the progress bar and the list,
 * and hides the list when items is empty. The fragment installs its own action bar view, whose add
 * button opens DeviceAddActivity, and any OK result forces a reload. Between onCreate and
 * onDestroy it stays registered on the default EventBus, forwarding ControlItem events to the
 * Events singleton.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.CategoryUpdate;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemType;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.DeviceListAdapter;
import de.daltezo.casacontrolpremiumv2.home.Events;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of devices
 */

public class DeviceListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>, View.OnLongClickListener {

    /**
     * Replaced each time initActionBar inflates a new action bar view, so it always points at the
     * button currently in the bar.
     */
    private ImageButton btnAddDevice;
    @Inject
    private DataManager dataManager;
    /**
     * Rebuilt on every successful load and never reused across loads.
     */
    private DeviceListAdapter mDeviceListAdapter;
    protected LockableExpandableListView expandableListView;
    /**
     * Starts as an immutable empty list so setListShown can call isEmpty before any load has
     * finished. initItems replaces it with a new ArrayList, and onLoadFinished then assigns the
     * delivered list.
     */
    protected List<Category> items = Collections.emptyList();
    protected ProgressBar progressBar;
    /**
     * True when setListShown last showed the list and false when it showed the progress bar.
     * setListShown only swaps views when the requested state differs from this.
     */
    protected boolean listShown;

    /**
     * Written by initItems on every load. It stays null until the first load finishes, and also
     * when there is no current smart home; while null, the add button shows a toast instead of
     * opening DeviceAddActivity.
     */
    private SmartHome smartHome;

    /**
     * The EventBus registration here is undone in onDestroy, so ControlItem events reach
     * onEventMainThread for the whole lifetime of the fragment, not only while its view exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the loader on every resume, so the list is read again from the DataManager each
        // time the fragment comes back to the foreground.
        refresh();
        initActionBar();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The action bar is re-installed only when the fragment becomes visible and isUsable
        // passes; hiding it leaves the bar as it is.
        if(visible && isUsable()) {
            initActionBar();
        }
    }

    public void initActionBar(){

        // The cast ties this fragment to HomeActivity; any other host throws ClassCastException
        // here.
        final HomeActivity homeActivity = (HomeActivity) getSherlockActivity();
        // The custom view is installed only while the adapter's selected fragment is a
        // DeviceListFragment; otherwise this method changes nothing.
        if (homeActivity.getAdapter().getSelected() instanceof DeviceListFragment) {
            ActionBar actionBar = homeActivity.getSupportActionBar();
            View v =  LayoutInflater.from(getActivity()).inflate(R.layout.devices_action_bar_view, null);
            assert v != null;
            TextView mTextView = (TextView)v.findViewById(R.id.textView);
            mTextView.setText(R.string.device);

            btnAddDevice = (ImageButton) v.findViewById(R.id.imageButton);
            btnAddDevice.setVisibility(View.VISIBLE);
            btnAddDevice.setBackgroundResource(R.drawable.btn_plus_selector);
            btnAddDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // smartHome is whatever the last finished load found, so a tap before the
                    // first load completes also shows the toast.
                    if (smartHome == null) {
                        ToastUtils.show(getSherlockActivity(), R.string.please_add_base_station);
                    } else {
                        // The result comes back through onActivityResult, which reloads the list
                        // on RESULT_OK.
                        startActivityForResult(new Intent(getActivity(), DeviceAddActivity.class), Constants.REQ_DEVICE_ADD);
                    }
                }
            });

            // The custom view fills the whole bar, and title and home are turned off so that only
            // the inflated layout is visible.
            ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, lp1);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

        }
    }

    /**
     * Shows the progress bar with animation first, then restarts the loader with a forceRefresh
     * flag in the arguments.
     */
    public void forceRefresh() {
        final Bundle args = new Bundle();
        args.putBoolean("forceRefresh", true);
        setListShown(false, true);
        refresh(args);
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * restartLoader discards any load already running under id 0 and calls onCreateLoader again.
     * When isUsable fails, no load starts and the list keeps its old state.
     */
    private void refresh(Bundle args) {
        if(isUsable()) {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.devices_fragment_view, null);
    }

    public void onViewCreated(View root,Bundle bundle){
        super.onViewCreated(root, bundle);

        // The list view is looked up under android.R.id.list, and its default group indicator is
        // removed.
        expandableListView = (LockableExpandableListView) root.findViewById(android.R.id.list);
        expandableListView.setGroupIndicator(null);
        progressBar = (ProgressBar)root.findViewById(R.id.pb_loading);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with id 0 and only creates one if there is none;
        // onResume runs after this and restarts it anyway.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The request code is not checked, so an OK result from any started activity forces a reload.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            forceRefresh();
        }

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Resetting the flag makes the next setListShown(true, ...) on a recreated view take the
        // swap path, so the progress bar is hidden again.
        listShown = false;

        progressBar = null;

        super.onDestroyView();
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread for each posted
     * ControlItem, so Events.onChangeValue runs on the UI thread.
     */
    public void onEventMainThread(ControlItem updateState) {
        Events.getInstance().onChangeValue(updateState);
    }

    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        // Each loader gets the current items list along with the activity. loadData fills the
        // fragment's own items and smartHome fields through initItems and returns that same list.
        return new ThrowableLoader2<List<Category>>(getActivity(), items) {

            @Override
            public List<Category> loadData() throws Exception {
                initItems();
                return items;
            }
        };
    }

    /**
     * Builds one Category per category id that has at least one device with id >= 0. Without a
     * current smart home, items becomes an empty list. Categories come out in HashMap key order,
     * which is not sorted.
     */
    private void initItems() throws Exception{
        // Re-read on every load, so switching the current smart home elsewhere takes effect at the
        // next refresh.
        smartHome = dataManager.getCurrentSmartHome();
        if(smartHome!=null){
            // Only the list is copied; the loop below still sets fields on each ControlItem in it.
            List<ControlItem> deviceItems= new ArrayList<ControlItem>(dataManager.getControlItems(smartHome));
            List<ControlItem> roomItems = dataManager.getRooms(smartHome);
            Map<Integer, ControlItem> roomItemMap = new HashMap<Integer, ControlItem>();
            Map<Integer, List<ControlItem>>   categoryDevicesMap = new HashMap<Integer, List<ControlItem>>();
            // Rooms are indexed by id; if two rooms share an id, the later one wins.
            for (final ControlItem controlItem:roomItems){
                roomItemMap.put(controlItem.getId(), controlItem);
            }
            for (final ControlItem deviceItem: deviceItems) {
                deviceItem.setControlItemType(ControlItemType.DEVICE_ITEM);
                // A device whose room id matches no room gets a null room item and keeps its
                // previous room UUID.
                deviceItem.setRoomItem(roomItemMap.get(deviceItem.getRoomId()));
                if(deviceItem.getRoomItem()!=null){
                    deviceItem.setRoomUUID(deviceItem.getRoomItem().getRoomUUID());
                }
                // Devices with a negative id are still typed and linked to a room, but they are
                // left out of every category. Example: devices A and B in category 3, C in
                // category 5 and D with id -1 give {3:[A,B], 5:[C]}.
                if(deviceItem.getId()>=0){
                    List<ControlItem> controlItemList ;
                    if(categoryDevicesMap.containsKey(deviceItem.getCategoryId())){
                        controlItemList = categoryDevicesMap.get(deviceItem.getCategoryId());
                        controlItemList.add(deviceItem);
                        categoryDevicesMap.put(deviceItem.getCategoryId(), controlItemList);
                    }else {
                        controlItemList = new ArrayList<ControlItem>  ();
                        controlItemList.add(deviceItem);
                        categoryDevicesMap.put( deviceItem.getCategoryId(), controlItemList);
                    }
                }
            }
            items = new ArrayList<Category>  ();
            Category category;
            // Stored update records, keyed by category id.
            Map<Integer,CategoryUpdate> categoryUpdateMap = dataManager.getCategoryUpdateMap(smartHome);
            for (final Integer key : categoryDevicesMap.keySet()) {
                List<ControlItem> controlItemList =  categoryDevicesMap.get(key);
                // The icon and name of each category come from the DeviceUtils lookup by id, not
                // from the devices.
                final ControlItem item =  DeviceUtils.getCategoryById(key);
                CategoryUpdate categoryUpdate = categoryUpdateMap.get(key);
                // A category without a stored record gets a new CategoryUpdate stamped with the
                // current time. It is only attached to the Category here and is not written back
                // through the DataManager.
                if(categoryUpdate==null) {
                    categoryUpdate = new CategoryUpdate();
                    categoryUpdate.setCategoryId(key);
                    categoryUpdate.setLastUpdated(System.currentTimeMillis());
                    categoryUpdate.setSmartHomeId(smartHome.getId());
                }
                category = new Category();
                category.setId(key);
                category.setCategoryUpdate(categoryUpdate);
                category.setIvIcon(item.getIvIcon());
                category.setName(item.getName());
                category.setControlItems(controlItemList);
                items.add(category);
            }



        } else {
            items = new ArrayList<Category>();
        }
    }

    public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
        // Turns off the activity's indeterminate progress indicator whether the load failed or
        // succeeded.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        // Check for any errors
        final Exception exception = getException(loader);
        if (exception != null) {
            // On error the old adapter and items stay, and the list is shown again in place of the
            // progress bar.
            showError(getErrorMessage(exception));
            showListView();
            return;
        }
        // The adapter is built before items is assigned. showListView then reads the new items to
        // decide whether to hide an empty list.
        drawDeviceItems(data);
        items = data;
        long time = System.currentTimeMillis();
        for(Category category:data){
            if(category.getId()==DeviceUtils.CATEGORY_ENERGY_METER||category.getId()==DeviceUtils.CATEGORY_THERMOSTAT){
                if(time>category.getCategoryUpdate().getLastUpdated()){
                    time = category.getCategoryUpdate().getLastUpdated();
                }
            }
        }
        showListView();
    }

    private void drawDeviceItems(List<Category> items) {
        // The adapter receives the smartHome found by the last initItems run, along with this
        // fragment for its callbacks.
        mDeviceListAdapter= new DeviceListAdapter(this, expandableListView, smartHome, items, dataManager);
        expandableListView.setAdapter(mDeviceListAdapter);
    }

    protected void showListView() {
        // The fade-in runs only while the fragment is resumed; otherwise any running animation is
        // cleared.
        setListShown(true, isResumed());
    }

    public void onLoaderReset(Loader<List<Category>> loader) {

    }

    /**
     * Get message to display when an error occurs
     *
     * @param exception
     * @return message resource to display
     */
    protected int getErrorMessage(final Exception exception) {
        // Every exception maps to the same message, whatever its type.
        return R.string.error_search_load;
    }

    /**
     * Show error message
     *
     * @param message
     */
    protected void showError(final int message) {
        Toaster.showLong(getActivity(), message);
    }

    /**
     * For a ThrowableLoader2 the error comes from clearException; any other loader type yields
     * null, which counts as success.
     */
    protected Exception getException(final Loader<List<Category>> loader) {
        if (loader instanceof ThrowableLoader2)
            return ((ThrowableLoader2) loader).clearException();
        else
            return null;
    }

    /**
     * Fade in view
     *
     * @param view
     * @param animate
     * @return this fragment
     */
    private DeviceListFragment fadeIn(final View view, final boolean animate) {
        // A null view is ignored, so calls chained after onDestroyView nulls progressBar do
        // nothing for it. With animate false, any running animation is cleared.
        if (view != null) {
            if (animate)
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            else
                view.clearAnimation();
        }
        return this;
    }

    /**
     * Show view
     *
     * @param view
     * @return this fragment
     */
    private DeviceListFragment show(final View view) {
        // ViewUtils.setGone with false makes the view visible again.
        ViewUtils.setGone(view, false);
        return this;
    }

    /**
     * Hide view
     *
     * @param view
     * @return this fragment
     */
    private DeviceListFragment hide(final View view) {
        ViewUtils.setGone(view, true);
        return this;
    }

    /**
     * Set whether or not the list content is shown
     *
     * @param shown
     *            the shown to set
     * @param animate
     * @return this fragment
     */
    public DeviceListFragment setListShown(boolean shown, boolean animate) {
        // Does nothing unless isUsable passes. Example: with listShown false, setListShown(true,
        // true) hides the progress bar, fades the list in and shows it.
        if(isUsable()) {

            // A repeated request to show only re-checks emptiness: an empty items hides the list
            // and a non-empty one shows it. A repeated request to hide changes nothing.
            if (shown == listShown) {
                if (shown) {
                    //hide the list when there are no items
                    if(items.isEmpty()){
                        hide(expandableListView);
                    }else {
                        show(expandableListView);
                    }
                }
                return this;
            }
            listShown = shown;
            if (shown)
                hide(progressBar).fadeIn(expandableListView, animate).show(expandableListView);
            else
                hide(expandableListView).fadeIn(progressBar, animate).show(progressBar);
        }
        return this;
    }

    @Override
    public boolean onLongClick(View v) {

        return false;
    }
}
