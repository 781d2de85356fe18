/*
 * Shows the current smart home's home screen as two draggable grids: favourites on top and rooms
 * that contain at least one lamp below. Loader 0 reads the smart home, its control items, the
 * stored favourites and the rooms from DataManager. Its loadData fills the favoriteItems field as
 * a side effect and returns only the room list. onLoadFinished then draws both grids from these
 * two results. forceRefresh, a RefreshItems event and a successful favourite pick all restart that
 * same loader. Whenever this fragment is the page HomeActivity's adapter reports as selected, the
 * action bar is replaced with a custom view.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.CasaControlApplication;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemType;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.DraggableGridViewAdapter;
import de.daltezo.casacontrolpremiumv2.home.RefreshItems;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.SettingsActivity;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableScrollView;
import de.daltezo.casacontrolpremiumv2.widget.dynamicgid.DynamicGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ControlItem>> {

    /**
     * Current smart home, set by each load and handed to both grid adapters.
     */
    private SmartHome smartHome;
    @Inject
    private DataManager dataManager;
    /**
     * Last successful room list; it is passed to each new loader and replaced in onLoadFinished.
     */
    protected List<ControlItem> items = Collections.emptyList();
    /**
     * All control items of the current smart home, reassigned by each load and shared by the
     * favourite pass and the room pass.
     */
    protected List<ControlItem> controlItems = new ArrayList<ControlItem>();

    protected DynamicGridView roomGridView;
    protected DynamicGridView favoriteGridView;
    protected LockableScrollView scrollView;
    private DraggableGridViewAdapter favoriteGridAdapter;
    private DraggableGridViewAdapter roomGridAdapter;
    /**
     * Written inside loadData and read in onLoadFinished, so the favourites reach the UI through
     * this field rather than through the loader result.
     */
    private List<ControlItem> favoriteItems;

    protected LinearLayout homeLayout;
    protected ProgressBar progressBar;
    private ImageButton btnStatus;

    /**
     * True while homeLayout, rather than the progress bar, is showing. It is reset in
     * onDestroyView so the next view starts in the loading state.
     */
    protected boolean listShown;

    /**
     * Builds the synthetic "all lamps" favourite. loadData looks it up by key -1 and fills it with
     * every lamp of the home. It is only created when no favourites are stored yet.
     */
    public ControlItem getLampControlItem(){
        ControlItem controlItem = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.all_lamps));

        controlItem.setId(-1);//Favorites keys from HashMap
        controlItem.setSortId(1);
        controlItem.setFavorite(true);
        controlItem.setControlItemType(ControlItemType.HOME_ALL_FAVORITE_ITEM);
        controlItem.setCategoryId(DeviceUtils.CATEGORY_LAMPE);//For filter lamps

        return controlItem;
    }

    /**
     * Synthetic "all sockets" favourite, found by key -2. Its sortId of 2 places it after the
     * lamps entry until the user reorders the favourites.
     */
    public ControlItem getAllSocketItems(){
        ControlItem controlItem = new ControlItem(CasaControlApplication.getAppContext().getString(R.string.all_sockets));

        controlItem.setId(-2);//Favorites keys from HashMap
        controlItem.setSortId(2);
        controlItem.setFavorite(true);
        controlItem.setControlItemType(ControlItemType.HOME_ALL_FAVORITE_ITEM);
        controlItem.setCategoryId(DeviceUtils.CATEGORY_STECKDOSE);//For filter sockets

        return controlItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        initActionBar();
    }

    /**
     * Re-applies the custom action bar when this fragment's menu becomes visible, so the bar
     * matches the page after switching. isUsable skips this while the fragment is detached.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && isUsable())
            initActionBar();
    }

    /**
     * Builds the bar only when HomeActivity's adapter reports a HomeFragment as selected. A fresh
     * custom view is inflated on every call, and btnStatus is reassigned each time, so status
     * events update the latest view. The cast assumes the host is a HomeActivity; any other host
     * throws ClassCastException.
     */
    public void initActionBar() {
        HomeActivity homeActivity = (HomeActivity) getSherlockActivity();
        if (homeActivity != null && homeActivity.getAdapter() != null) {

            if (homeActivity.getAdapter().getSelected() instanceof HomeFragment) {
                ActionBar actionBar = getSherlockActivity().getSupportActionBar();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View v = inflater.inflate(R.layout.custom_action_bar_view, null);
                TextView textView = (TextView) v.findViewById(R.id.textView);
                textView.setText(R.string.home);

                Button button = (Button) v.findViewById(R.id.button1);
                button.setVisibility(View.GONE);

                btnStatus = (ImageButton) v.findViewById(R.id.imageButton2);
                btnStatus.setVisibility(View.VISIBLE);
                btnStatus.setBackgroundResource(R.drawable.check_btn_default);

                ImageButton imageButton = (ImageButton) v.findViewById(R.id.imageButton);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setBackgroundResource(R.drawable.menu_icon_settings);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        startActivityForResult(intent, Constants.REQ_SETTINGS);
                    }
                });

                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(v, lp);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * Switches to the progress bar with a fade first, then restarts the loader with a bundle that
     * holds forceRefresh=true.
     */
    public void forceRefresh() {
        Bundle args = new Bundle();
        args.putBoolean("forceRefresh", true);
        setListShown(false,true);
        refresh(args);
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * restartLoader drops any running loader 0 and builds a new one through onCreateLoader. The
     * call is skipped while the fragment has no activity.
     */
    private void refresh(Bundle bundle) {
        if (isUsable())
            getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       return inflater.inflate(R.layout.home_fragment_view, null);
    }

    /**
     * Both grids are expanded inside the shared LockableScrollView. A long press locks scrolling
     * and starts drag edit mode, returning false so the long click is not consumed. A drop unlocks
     * scrolling again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        homeLayout = (LinearLayout) view.findViewById(R.id.homeLayout);
        scrollView = (LockableScrollView) view.findViewById(R.id.scrollView);
        roomGridView = (DynamicGridView) view.findViewById(R.id.homeGridView);
        roomGridView.setExpanded(true);
        // A drop in the room grid only restores scrolling and leaves edit mode; nothing is
        // written.
        roomGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                scrollView.setScrollingEnabled(true);
                roomGridView.stopEditMode();
            }
        });
        roomGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                scrollView.setScrollingEnabled(false);
                roomGridView.startEditMode();
                return false;
            }
        });

        favoriteGridView = (DynamicGridView) view.findViewById(R.id.favoriteGridView);
        favoriteGridView.setExpanded(true);
        // A drop in the favourite grid also persists the new order through storeFavorites.
        favoriteGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                scrollView.setScrollingEnabled(true);
                favoriteGridView.stopEditMode();
                storeFavorites();
            }
        });

        favoriteGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                scrollView.setScrollingEnabled(false);
                favoriteGridView.startEditMode();
                return false;
            }
        });

        // The add button opens ChooseDeviceActivity; onActivityResult reloads the grids when it
        // returns RESULT_OK.
        ImageButton btnFavorite = (ImageButton) view.findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChooseDeviceActivity.class);
                startActivityForResult(intent, Constants.REQ_FAVORITE_DEVICE_ADD);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
    }

    /**
     * Renumbers sortIds from 0 in the adapter's current order and stores each favourite. For
     * example, after a drag to [All sockets, Lamp A, All lamps] they get 0, 1 and 2. This needs
     * favoriteGridAdapter, which is set by the first finished load.
     */
    private void storeFavorites() {
        int counter = 0;
        for(ControlItem controlItem: favoriteGridAdapter.getItems()){
            controlItem.setSortId(counter++);
            dataManager.storeFavoriteItem(controlItem);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registers on the EventBus before the first load, so RefreshItems and Boolean events can
        // reach the onEventMainThread methods. initLoader reuses an existing loader 0 if there is
        // one.
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Clears listShown and the progress bar reference along with the view, and unregisters from
     * the EventBus.
     */
    public void onDestroyView() {
        listShown=false;
        progressBar=null;
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public Loader<List<ControlItem>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<ControlItem>>(getActivity(), items) {

            public List<ControlItem> loadData() throws Exception {
                List<ControlItem> tmpFavoriteItems;
                List<ControlItem> roomItems = null;

                // A new list is made before the smart home check, so a load with no current home
                // leaves the favourites empty as well.
                favoriteItems = new ArrayList<ControlItem>();

                smartHome = dataManager.getCurrentSmartHome();

                if (smartHome == null) return Collections.emptyList();

                controlItems = dataManager.getControlItems(smartHome);

                tmpFavoriteItems = dataManager.getFavoriteItems();

                Map<Integer,ControlItem> favoriteMap;
                //Init favorite ControlItems (all lamps and all sockets)
                if(tmpFavoriteItems.isEmpty()){
                    tmpFavoriteItems = new ArrayList<ControlItem>();
                    tmpFavoriteItems.add(getLampControlItem());
                    tmpFavoriteItems.add(getAllSocketItems());
                    dataManager.storeFavoriteItems(tmpFavoriteItems);
                }

                favoriteMap = new HashMap<Integer, ControlItem>();

                // Indexes the stored favourites by id; if two share an id, the later one wins.
                for(ControlItem controlItem: tmpFavoriteItems){
                    favoriteMap.put(controlItem.getId(), controlItem);
                }

                List<ControlItem> lampControlItems = new ArrayList<ControlItem>();
                List<ControlItem> socketControlItems = new ArrayList<ControlItem>();

                // A single pass over the items. Each item that is a stored favourite takes that
                // favourite's sortId and joins favoriteItems. Independently, every lamp and socket
                // is gathered for the aggregate entries, so one item can be a favourite and also
                // sit in a bucket.
                for(ControlItem controlItem: controlItems) {
                    if (favoriteMap.containsKey(controlItem.getId())) {
                        // The controlItems table keeps no sortId: the stored favourite's one orders it.
                        controlItem.setSortId(favoriteMap.get(controlItem.getId()).getSortId());
                        favoriteItems.add(controlItem);
                    }
                    if(controlItem.getCategoryId()==DeviceUtils.CATEGORY_LAMPE){
                        lampControlItems.add(controlItem);
                    } else if(controlItem.getCategoryId()==DeviceUtils.CATEGORY_STECKDOSE){
                        socketControlItems.add(controlItem);
                    }
                }

                // The "all lamps" entry appears only if the home has at least one lamp. It is the
                // stored key -1 object, so its stored sortId is kept.
                if(!lampControlItems.isEmpty()){
                    ControlItem lampControlItem = favoriteMap.get(-1);
                    lampControlItem.setControlItems(lampControlItems);
                    favoriteItems.add(lampControlItem);
                }

                if(!socketControlItems.isEmpty()){
                    ControlItem socketControlItem = favoriteMap.get(-2);
                    socketControlItem.setControlItems(socketControlItems);
                    favoriteItems.add(socketControlItem);
                }

                // Sorts by ascending sortId. Collections.sort is stable, so equal sortIds keep
                // insertion order: real favourites first, then all lamps, then all sockets. For
                // example, a device with sortId 0 plus the seeded entries gives [device, All
                // lamps, All sockets].
                Collections.sort(favoriteItems, new Comparator<ControlItem>() {
                    @Override
                    public int compare(ControlItem lhs, ControlItem rhs) {
                        return Integer.valueOf(lhs.getSortId()).compareTo(Integer.valueOf(rhs.getSortId()));
                    }
                });

                List<ControlItem> preparedItems = new ArrayList<ControlItem>();

                List<ControlItem> rooms = dataManager.getRooms(smartHome);

                Map<Integer, ControlItem> roomMap = new HashMap<Integer, ControlItem>();

                // For each room, every control item with a matching roomId gets the room object
                // and UUID attached, so preparedItems comes out grouped in room order. Items whose
                // roomId matches no room are left out.
                for(ControlItem roomItem: rooms){
                    roomMap.put(roomItem.getId(), roomItem);

                    for(ControlItem controlItem: controlItems){
                        if(controlItem.getRoomId()==roomItem.getId()){
                            controlItem.setRoomItem(roomItem);
                            controlItem.setRoomUUID(roomItem.getRoomUUID());
                            preparedItems.add(controlItem);
                        }
                    }
                }

                // The LinkedHashMap gets each room's list only when that room is first seen, so
                // its iteration follows room order. Both maps hold the same list objects, so later
                // additions through controlItemMap show in both. Putting the same list again at
                // 352 changes nothing.
                Map<Integer, List<ControlItem>> controlItemMap = new HashMap<Integer, List<ControlItem>>();
                Map<Integer, List<ControlItem>> sortedControlItemMap = new LinkedHashMap<Integer, List<ControlItem>>();

                for(ControlItem controlItem: preparedItems){
                    if(controlItemMap.containsKey(controlItem.getRoomId())){
                        List<ControlItem> controlItemList = controlItemMap.get(controlItem.getRoomId());
                        controlItemList.add(controlItem);
                        controlItemMap.put(controlItem.getRoomId(), controlItemList);
                    } else {
                        List<ControlItem> controlItemList = new ArrayList<ControlItem>();
                        controlItemList.add(controlItem);
                        controlItemMap.put(controlItem.getRoomId(), controlItemList);

                        sortedControlItemMap.put(controlItem.getRoomId(), controlItemList);
                    }
                }

                roomItems = new ArrayList<ControlItem>();
                // Counts the lamps per room; only rooms with at least one lamp become
                // HOME_ROOM_ITEM entries. A room with 2 lamps and 1 socket is shown with all 3
                // items and itemCount 3. A room with only sockets is omitted.
                for(Integer id: sortedControlItemMap.keySet()){
                    List<ControlItem> controlItemList = sortedControlItemMap.get(id);
                    int counter = 0;
                    for(ControlItem controlItem: controlItemList){
                        if(controlItem.getCategoryId()==DeviceUtils.CATEGORY_LAMPE){
                            counter++;
                        }
                    }

                    if(counter>0){
                        ControlItem roomItem = roomMap.get(id);
                        roomItem.setControlItems(controlItemList);
                        roomItem.setControlItemType(ControlItemType.HOME_ROOM_ITEM);
                        roomItem.setIvIcon(ShareUtils.getAndroidDrawable(roomItem.getResourceName()));
                        roomItem.setItemCount(controlItemList.size());
                        roomItems.add(roomItem);
                    }
                }

                // Only the rooms are returned; the favourites reach onLoadFinished through the
                // favoriteItems field.
                return roomItems;
            }

        };
    }

    /**
     * On failure, shows a toast and reveals the content again, leaving the previous grids in
     * place. On success, it stores and draws the rooms, then retypes the favourites. A positive id
     * becomes HOME_FAVORITE_ITEM, and any other id, such as -1 or -2, becomes
     * HOME_ALL_FAVORITE_ITEM.
     */
    @Override
    public void onLoadFinished(Loader<List<ControlItem>> loader,
                               List<ControlItem> roomItems) {
        Exception exception = getException(loader);

        if (exception != null) {
            showError(getErrorMessage(exception));
            showItems();
        } else {
            items=roomItems;

            drawRoomItems(roomItems);
            for(ControlItem controlItem: favoriteItems){
                if(controlItem.getId()>0) {
                    controlItem.setControlItemType(ControlItemType.HOME_FAVORITE_ITEM);
                } else {
                    controlItem.setControlItemType(ControlItemType.HOME_ALL_FAVORITE_ITEM);
                }
            }
            drawFavoriteItems(favoriteItems);
            showItems();
        }
    }

    /**
     * Each load builds a new adapter instead of updating the old one.
     */
    private void drawRoomItems(List<ControlItem> roomItems) {
        roomGridAdapter = new DraggableGridViewAdapter(this, R.layout.control_item, roomItems, dataManager, smartHome);
        roomGridView.setWobbleInEditMode(false);

        roomGridView.setAdapter(roomGridAdapter);
    }

    private void drawFavoriteItems(List<ControlItem> databaseItems) {
        favoriteGridAdapter = new DraggableGridViewAdapter(this, R.layout.control_item, databaseItems, dataManager, smartHome);
        favoriteGridView.setWobbleInEditMode(false);

        favoriteGridView.setAdapter(favoriteGridAdapter);
    }

    public void onLoaderReset(Loader<List<ControlItem>> loader) {
        // Intentionally left blank
    }

    /**
     * Fades the content in only while the fragment is resumed.
     */
    protected void showItems() {
        setListShown(true, isResumed());
    }

    protected int getErrorMessage(Exception exception) {
        return R.string.error_search_load;
    }

    protected void showError(final int message) {
        Toaster.showLong(getActivity(), message);
    }

    /**
     * Returns the loader's stored exception through clearException; for any other loader type it
     * returns null.
     */
    protected Exception getException(Loader<List<ControlItem>> loader) {
        return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<List<ControlItem>>) loader)
                .clearException() : null;
    }

    /**
     * Fades the view in when asked; otherwise clears any running animation. Returns this so calls
     * can be chained.
     */
    private HomeFragment fadeIn(final View view, final boolean animate) {
        if (view != null) {
            if (animate)
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            else
                view.clearAnimation();
        }
        return this;
    }

    private HomeFragment show(final View view) {
        ViewUtils.setGone(view, false);
        return this;
    }

    private HomeFragment hide(final View view) {
        ViewUtils.setGone(view, true);
        return this;
    }

    /**
     * Swaps homeLayout and the progress bar only when the state changes. For example, forceRefresh
     * passes (false, true) while the list is shown, so homeLayout is hidden and the bar fades in;
     * showItems later reverses this. If the state is unchanged and shown, homeLayout is just made
     * visible again.
     */
    public HomeFragment setListShown(final boolean shown, final boolean animate) {
        if (!isUsable())
            return this;

        if (shown == listShown) {
            if (shown)
                show(homeLayout);
        } else {
            listShown = shown;
            if (shown)
                hide(progressBar).fadeIn(homeLayout, animate).show(homeLayout);
            else
                hide(homeLayout).fadeIn(progressBar, animate).show(progressBar);
        }
        return this;

    }

    @Override
    protected boolean isUsable() {
        return getActivity()!=null;
    }

    public void toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returning from settings restarts HomeActivity and finishes the current one, whatever the
     * result code. A favourite pick reloads the grids only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQ_SETTINGS:
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), HomeActivity.class));
                getActivity().finish();
                break;
            case Constants.REQ_FAVORITE_DEVICE_ADD:
                if(resultCode==Activity.RESULT_OK){
                    refresh();
                }
        }
    }

    /**
     * Posting RefreshItems on the default EventBus reloads the grids, delivered on the main
     * thread.
     */
    public void onEventMainThread(RefreshItems value) {
        refresh();
    }

    /**
     * Any Boolean posted on the default bus sets the status icon: true shows the default check and
     * false the checked one. The event is ignored until initActionBar has built the button.
     */
    public void onEventMainThread(Boolean aBoolean) {
        if (btnStatus !=null) {
            if (aBoolean) {
                btnStatus.setBackgroundResource(R.drawable.check_btn_default);
            } else {
                btnStatus.setBackgroundResource(R.drawable.check_btn_cheked);
            }
        }
    }

}
