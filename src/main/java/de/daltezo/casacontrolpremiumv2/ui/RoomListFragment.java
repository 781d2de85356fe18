/*
 * Shows the current smart home's rooms as an expandable list, with each room's control items as
 * its children. The loader reads the current smart home, its rooms and its control items, groups
 * the items by room id and attaches each group to its room; onLoadFinished draws them through a
 * RoomListAdapter and expands the room stored as selected. The smartHome field is written by the
 * loader and read by the add button and the adapter. initActionBar adds sort and add buttons that
 * start RoomSortActivity and RoomAddActivity, and any RESULT_OK coming back forces a reload. The
 * action bar is re-applied on create, resume and when the menu becomes visible, but only while
 * this fragment is the one selected in HomeActivity's adapter.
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemType;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.RoomListAdapter;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ControlItem>> {
  @Inject
  private DataManager dataManager;

  /**
   * Null until a load has run, so tapping add before the first load only shows the "add base
   * station" message.
   */
  private SmartHome smartHome;
  private ImageButton btnAddRoom;

  /**
   * List view
   */
  protected ExpandableListView roomListView;

    /**
     * View to show when loading items
     */
    protected
    ProgressBar progressBar;

  /**
   * Loaded items
   */
  protected List<ControlItem> items = Collections.emptyList();

  /**
   * Is the list currently shown?
   */
  protected boolean listShown;

  /**
   * Assumes the hosting activity is a HomeActivity; any other host makes the cast throw.
   */
  public void initActionBar() {
    HomeActivity homeActivity = (HomeActivity) getSherlockActivity();
    // Only the fragment currently selected in HomeActivity's adapter installs its action bar, so
    // fragments that are not selected leave the shared bar alone.
    if (homeActivity.getAdapter() != null
        && homeActivity.getAdapter().getSelected() instanceof RoomListFragment) {
      ActionBar actionBar = getSherlockActivity().getSupportActionBar();
      View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view,
          null);
      TextView textView = (TextView) customNav.findViewById(R.id.textView);
      textView.setText(getActivity().getString(R.string.room));

      Button button1 = (Button) customNav.findViewById(R.id.button1);
      button1.setVisibility(View.GONE);

      ImageButton btEdit = ((ImageButton) customNav.findViewById(R.id.imageButton2));
      btEdit.setVisibility(View.VISIBLE);
      btEdit.setBackgroundResource(R.drawable.btn_order_selector);

      btEdit.setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick(final View v) {
            Intent intent = new Intent(getActivity(), RoomSortActivity.class);
            // Request code 1234 is not checked on return; onActivityResult reacts to any
            // RESULT_OK.
            startActivityForResult(intent, 1234);
        }
      });

      btnAddRoom = (ImageButton) customNav.findViewById(R.id.imageButton);
      btnAddRoom.setVisibility(View.VISIBLE);
      btnAddRoom.setBackgroundResource(R.drawable.btn_plus_selector);

      btnAddRoom.setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick(final View v) {
          // Adding a room needs a current smart home, as loaded by the last load.
          if (smartHome == null) {
            ToastUtils.show(getSherlockActivity(), R.string.please_add_base_station);
          } else {
              Intent intent = new Intent(getActivity(), RoomAddActivity.class);
              // Request code 0 marks the add-room screen; its RESULT_OK also triggers
              // forceRefresh.
              startActivityForResult(intent, 0);
          }

        }
      });

      ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
          ActionBar.LayoutParams.FILL_PARENT);
      actionBar.setCustomView(customNav, lp);

      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
    }
  }

  /**
   * Force a refresh of the items displayed
   */
  public void forceRefresh() {
    Bundle bundle = new Bundle();
    // onCreateLoader here ignores args, so the flag does not change what is loaded; only the
    // progress display differs from refresh.
    bundle.putBoolean("forceRefresh", true);

    setListShown(false, true);
    refresh(bundle);
  }

  public void refresh() {
    refresh(null);
  }

  private void refresh(final Bundle args) {
    if (isUsable())
      getLoaderManager().restartLoader(0, args, this);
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
    // Reloads on every resume, so rooms changed elsewhere appear after returning to this screen.
    refresh();
    initActionBar();
  }

  @Override
  public void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
    // Re-applies the action bar when this fragment's menu becomes visible, provided the fragment
    // is usable.
    if (menuVisible) {
      if (isUsable()) {
        initActionBar();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.room_view, null);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    setUserVisibleHint(true);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    roomListView = (ExpandableListView) view.findViewById(android.R.id.list);
    roomListView.setGroupIndicator(null);
    progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Loader id 0 is the same id refresh restarts, so both paths feed this fragment's callbacks.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code is ignored: a successful result from either the sort or add screen reloads
    // the list.
    if (resultCode == Activity.RESULT_OK) {
      forceRefresh();
    }
  }

  @Override
  public void onDestroyView() {
    // Resetting listShown lets the next show on a recreated view run the full progress-to-list
    // switch.
    listShown = false;
    progressBar = null;
    super.onDestroyView();
  }

  @Override
  public Loader<List<ControlItem>> onCreateLoader(int id, Bundle args) {
    return new ThrowableLoader2<List<ControlItem>>(getActivity(), items) {
      @Override
      public List<ControlItem> loadData() throws Exception {
        List<ControlItem> roomItems;
        // The field is set during loading, so the adapter and the add button see the smart home
        // from the last load.
        smartHome = dataManager.getCurrentSmartHome();
        if (smartHome == null) {
          // With no current smart home the list is empty, and setListShown then hides the list
          // view.
          roomItems = Collections.emptyList();
        } else {
          // Maps each room's id to its UUID so every control item can be tagged with its room's
          // UUID below.
          Map<Integer, String> roomMap = new HashMap<Integer, String>();
          roomItems = dataManager.getRooms(smartHome);
          for (ControlItem roomItem : roomItems) {
            roomMap.put(roomItem.getId(), roomItem.getRoomUUID());
          }
          List<ControlItem> controlItems = dataManager.getControlItems(smartHome);
          Map<Integer, List<ControlItem>> controlListMap = new HashMap<Integer, List<ControlItem>>();
          for (ControlItem controlItem : controlItems) {
            controlItem.setControlItemType(ControlItemType.CONTROL_ITEM);
            // An item whose room id matches no loaded room gets a null UUID.
            controlItem.setRoomUUID(roomMap.get(controlItem.getRoomId()));
            controlItem.setIvIcon(DeviceUtils
                .getCategoryById(controlItem.getCategoryId()).getIvIcon());
            // Groups items by room id; items in rooms 3, 3 and 5 give {3: [a, b], 5: [c]}.
            if (controlListMap.containsKey(controlItem.getRoomId())) {
              List<ControlItem> controlItemList = controlListMap.get(controlItem.getRoomId());
              controlItemList.add(controlItem);
              controlListMap.put(controlItem.getRoomId(), controlItemList);
            } else {
              List<ControlItem> controlItemList = new ArrayList<ControlItem>();
              controlItemList.add(controlItem);
              controlListMap.put(controlItem.getRoomId(), controlItemList);
            }
          }
          for (ControlItem roomItem : roomItems) {
            // A room with no control items receives null rather than an empty list.
            roomItem.setControlItems(controlListMap.get(roomItem.getId()));
          }
        }
        return roomItems;
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<List<ControlItem>> loader, List<ControlItem> items) {
    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

    Exception e = getException(loader);
    if (e != null) {
      showError(getErrorMessage(e));
      showListView();
    } else {
      drawRoomItems(items);
      this.items = items;
      showListView();
    }
  }

  private void drawRoomItems(List<ControlItem> roomItems) {
    RoomListAdapter roomListAdapter =
        new RoomListAdapter(this, roomListView, roomItems, smartHome, dataManager);
    roomListView.setAdapter(roomListAdapter);

    // Expands only the first room whose id matches the stored selection; if none match, every
    // group stays collapsed.
    long selectedRoomId = PreferenceUtils.getSelectedRoomId();
    for (int i = 0; i < roomItems.size(); i++) {
      if (selectedRoomId == roomItems.get(i).getId()) {
        roomListView.expandGroup(i);
        break;
      }
    }
  }

  /**
   * Show the list
   */
  protected void showListView() {
    // Animates the switch only when the fragment is resumed.
    setListShown(true, isResumed());
  }

  @Override
  public void onLoaderReset(Loader<List<ControlItem>> loader) {
  }

  /**
   * Get error message for given exception
   * 
   * @param e
   * @return message
   */
  protected int getErrorMessage(final Exception e) {
    // Every exception maps to the same string resource.
    return R.string.error_search_load;
  }

  /**
   * Show error
   * 
   * @param message
   */
  protected void showError(final int message) {
    Toaster.showLong(getActivity(), message);
  }

  /**
   * Get exception from loader
   * 
   * @param loader
   * @return exception or null if none
   */
  protected Exception getException(final Loader<List<ControlItem>> loader) {
    // clearException also resets the stored exception, so each failure is shown once.
    return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader).clearException()
        : null;
  }

  private RoomListFragment fadeIn(final View view, final boolean animate) {
    if (view != null)
      if (animate)
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
      else
        view.clearAnimation();
    return this;
  }

  private RoomListFragment show(final View view) {
    ViewUtils.setGone(view, false);
    return this;
  }

  private RoomListFragment hide(final View view) {
    ViewUtils.setGone(view, true);
    return this;
  }

  /**
   * Set whether or not the list is shown or the progress indicator
   * 
   * @param shown
   * @param animate
   * @return this fragment
   */
  public RoomListFragment setListShown(final boolean shown, final boolean animate) {
    // A fragment that is not usable returns at once without touching its views.
    if (!isUsable())
      return this;
    // With no state change, only the list's visibility is updated, hidden when items is empty.
    if (shown == listShown) {
      if (shown) {
        // Hide the list when there are no items
        if (items.isEmpty()) {
          hide(roomListView);
        } else {
          show(roomListView);
        }
      }
    } else {
      listShown = shown;

      if (shown) {
        // The progress bar is hidden before the list fades in and becomes visible; the reverse
        // order is used when loading starts.
        hide(progressBar).fadeIn(roomListView, animate).show(roomListView);
      } else
        hide(roomListView).fadeIn(progressBar, animate).show(progressBar);
    }

    return this;
  }

  public void toast(String msg) {
    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
  }
}
