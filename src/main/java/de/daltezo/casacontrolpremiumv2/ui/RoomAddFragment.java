/*
 * Builds a create-or-edit form for a room and saves it through a background task. onAttach reads a
 * "controlItem" extra: when present the form edits that room, otherwise it works on a fresh
 * ControlItem, so controlItem is never null afterwards. The loader builds the form's categories
 * with initCategories, and onLoadFinished hands them to a RoomFragmentAdapter that shares the same
 * controlItem. The done button calls save, which validates the adapter's item, runs
 * RoomCreateTask, stores the room and finishes the activity with RESULT_OK. setListShown switches
 * between the progress bar and the list as loading starts and ends.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.RoomFragmentAdapter;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.RoomCreateTask;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomAddFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>,
    View.OnClickListener {
  /**
   * Injected store; the adapter receives it, and save reads the current smart home from it and
   * writes the saved room to it.
   */
  @Inject
  DataManager dataManager;

  /**
   * Stays null until the first successful load, so save does nothing before the form has been
   * drawn.
   */
  private RoomFragmentAdapter adapter;
  /**
   * Room being edited or created; the same instance is given to the adapter, which returns the
   * item save reads back.
   */
  private ControlItem controlItem;

  /**
   * List view
   */
  protected LockableExpandableListView expandableListView;

  /**
   * View to show when loading items
   */
  protected ProgressBar progressBar;

  /**
   * Loaded items
   */
  protected List<Category> items = Collections.emptyList();

  /**
   * Is the list currently shown?
   */
  protected boolean listShown;
  /**
   * True only when the starting intent carried a "controlItem" extra; it chooses the title and
   * whether a delete category is added.
   */
  private boolean edit = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.system_fragment_view, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // onAttach runs before onCreate, so edit is already set when the title is chosen below.
    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view,
        null);
    Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
    btn_home.setVisibility(View.VISIBLE);
    btn_home.setBackgroundResource(R.drawable.btn_back_selector);
    btn_home.setText(R.string.btn_back);
    // Both the back and done buttons report to onClick, which tells them apart by view id.
    btn_home.setOnClickListener(this);

    TextView textView = (TextView) customNav.findViewById(R.id.textView);
    if (edit) {
      textView.setText(R.string.room_edit);
    } else {
      textView.setText(R.string.room_add);
    }

    Button button1 = (Button) customNav.findViewById(R.id.button1);
    button1.setVisibility(View.VISIBLE);
    button1.setBackgroundResource(R.drawable.btn_ok_selector);
    button1.setText(R.string.btn_done);
    button1.setOnClickListener(this);

    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
        ActionBar.LayoutParams.FILL_PARENT);
    actionBar.setCustomView(customNav, lp);

    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast assumes the extra, when present, is a ControlItem.
    controlItem = (ControlItem) getSerializableExtra("controlItem");
    if (controlItem != null) {
      edit = true;
    } else {
      controlItem = new ControlItem();
    }
  }

  /**
   * Force a refresh of the items displayed
   */
  public void forceRefresh() {
    Bundle bundle = new Bundle();
    // The flag travels to restartLoader, but onCreateLoader here does not read args, so a forced
    // refresh loads the same way as a plain one.
    bundle.putBoolean("forceRefresh", true);

    // Shows the progress bar at once, with animation, before the loader restarts.
    setListShown(false, true);
    refresh(bundle);
  }

  public void refresh() {
    refresh(null);
  }

  private void refresh(final Bundle args) {
    // Skipped while the fragment is not usable, so a refresh called while detached is dropped.
    if (isUsable())
      getLoaderManager().restartLoader(0, args, this);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    expandableListView = (LockableExpandableListView) view.findViewById(android.R.id.list);
    expandableListView.setExpanded(true);
    expandableListView.setGroupIndicator(null);
    progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // initLoader with id 0 reuses an existing loader and its data, while refresh uses
    // restartLoader to discard it.
    getLoaderManager().initLoader(0, null, this);

  }

  @Override
  public void onDestroyView() {
    // Clearing listShown makes the next setListShown(true) on a new view run the full
    // progress-to-list switch instead of the no-change branch.
    listShown = false;
    progressBar = null;
    super.onDestroyView();
  }

  @Override
  public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
    // The loader starts with the current items as its initial data.
    return new ThrowableLoader2<List<Category>>(getActivity(), items) {
      @Override
      public List<Category> loadData() throws Exception {
        return initCategories();
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<List<Category>> loader, List<Category> items) {
    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

    // getException also clears the stored exception, so it is reported once.
    Exception e = getException(loader);
    if (e != null) {
      // On failure the items and adapter stay as they were; if no load has succeeded yet, adapter
      // remains null and save stays inert.
      showError(getErrorMessage(e));
      showItems();
    } else {
      drawRoomItems(items);
      this.items = items;
      showItems();
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Category>> loader) {
  }

  /**
   * Builds two categories, name and icon, in add mode and three in edit mode, where a delete
   * category is added last; each holds one ControlItem.
   */
  private ArrayList<Category> initCategories() {
    ArrayList<Category> categories = new ArrayList<Category>();
    Category nameCategory = new Category();
    nameCategory.setName(getString(R.string.name_set));
    List<ControlItem> controlItems = new ArrayList<ControlItem>();
    // The name row starts empty; only in edit mode is it filled with the room's current name.
    ControlItem nameItem = new ControlItem("");
    if (edit) {
      nameItem.setName(controlItem.getName());
    }
    nameItem.setHint(getString(R.string.name_set));
    controlItems.add(nameItem);
    nameCategory.setControlItems(controlItems);
    categories.add(nameCategory);

    Category iconCategory = new Category();
    iconCategory.setName(getString(R.string.select_icon));
    List<ControlItem> iconControlItems = new ArrayList<ControlItem>(0);
    ControlItem iconUrlItem = new ControlItem("");
    // The icon row shows controlItem's icon, which is empty for a new room unless ControlItem's
    // constructor sets one.
    iconUrlItem.setIvIcon(controlItem.getIvIcon());
    iconControlItems.add(iconUrlItem);
    iconCategory.setControlItems(iconControlItems);
    categories.add(iconCategory);

    if (edit) {
      Category deleteCategory = new Category();
      deleteCategory.setName(getString(R.string.delete_room));
      List<ControlItem> deleteControlItems = new ArrayList<ControlItem>(0);
      ControlItem deleteItem = new ControlItem(getString(R.string.delete_room));
      deleteControlItems.add(deleteItem);
      deleteCategory.setControlItems(deleteControlItems);
      categories.add(deleteCategory);
    }
    return categories;
  }

  private void drawRoomItems(List<Category> roomItems) {
    // A new adapter is made on every successful load, replacing the previous one and its state.
    adapter = new RoomFragmentAdapter(getActivity(), dataManager, expandableListView, roomItems);
    adapter.setControlItem(controlItem);
    expandableListView.setAdapter(adapter);
  }

  /**
   * Show the list
   */
  protected void showItems() {
    // Animates only when the fragment is resumed, so a load finishing in the background switches
    // views without a fade.
    setListShown(true, isResumed());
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
  protected Exception getException(final Loader<List<Category>> loader) {
    return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader).clearException()
        : null;
  }

  /**
   * A null view is ignored; with animate false any running animation is cleared instead.
   */
  private RoomAddFragment fadeIn(final View view, final boolean animate) {
    if (view != null)
      if (animate)
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
      else
        view.clearAnimation();
    return this;
  }

  private RoomAddFragment show(final View view) {
    ViewUtils.setGone(view, false);
    return this;
  }

  private RoomAddFragment hide(final View view) {
    ViewUtils.setGone(view, true);
    return this;
  }

  /**
   * Set whether or not list is shown or progress indicator
   * 
   * @param shown
   * @param animate
   * @return this fragment
   */
  public RoomAddFragment setListShown(final boolean shown, final boolean animate) {
    // Does nothing when the fragment is not usable, so the views are never touched while detached.
    if (!isUsable()) {
      return this;
    }

    // No state change: only the list's visibility is updated, hidden when items is empty and shown
    // otherwise.
    if (shown == listShown) {
      if (shown) {
        // Hide the list when there are no items
        if (items.isEmpty()) {
          hide(expandableListView);
        } else {
          show(expandableListView);
        }
      }
      return this;
    }

    listShown = shown;

    if (shown) {
      // Each helper returns this, so the steps chain; the progress bar is hidden before the list
      // fades in and becomes visible.
      hide(progressBar).fadeIn(expandableListView, animate).show(expandableListView);
    } else {
      hide(expandableListView).fadeIn(progressBar, animate).show(progressBar);
    }
    return this;
  }

  private void save() {
    // Nothing to save until the loader has drawn the form.
    if (adapter == null)
      return;
    // Reads the item back from the adapter, so it reflects what the user entered in the form.
    ControlItem roomItem = adapter.getControlItem();
    if (TextUtils.isEmpty(roomItem.getName())) {
      ToastUtils.show(getActivity(), getString(R.string.pls_enter_room_name));
    } else {
      // An empty room UUID is treated as a new room: it takes the current sort index, and the
      // stored index is then advanced so the next new room gets the following one.
      if (TextUtils.isEmpty(roomItem.getRoomUUID())) {
        roomItem.setSortId(PreferenceUtils.getSortIndex());
        PreferenceUtils.updateSortIndex();
      }

      final SmartHome smartHome = dataManager.getCurrentSmartHome();
      if (smartHome == null) {
        ToastUtils.show(getSherlockActivity(), R.string.please_add_base_station);
      } else {
        RoomCreateTask task = new RoomCreateTask(getSherlockActivity(), smartHome, roomItem) {
          @Override
          protected void onSuccess(ControlItem roomItem) throws Exception {
            super.onSuccess(roomItem);
            if (roomItem != null) {
              // Links the returned room to the current smart home's id before it is stored.
              roomItem.setMcuId(smartHome.getId());
              RoomAddFragment.this.dataManager.storeRoom(roomItem);
              // RESULT_OK tells the starting activity that a room was saved before this activity
              // closes.
              RoomAddFragment.this.getActivity().setResult(Activity.RESULT_OK);
              RoomAddFragment.this.getActivity().finish();
            } else {
              // A null result from the task is reported as an error, and nothing is stored.
              ToastUtils.show(RoomAddFragment.this.getSherlockActivity(), "Error!");
            }
          }

          @Override
          protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            ToastUtils.show(RoomAddFragment.this.getSherlockActivity(), "Error!");
          }
        };
        task.create();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Clicks from any other view fall through the switch with no effect.
    switch (v.getId()) {
      case R.id.button1:
        save();
        break;
      case R.id.btn_home:
        getActivity().onBackPressed();
        break;
    }
  }
}
