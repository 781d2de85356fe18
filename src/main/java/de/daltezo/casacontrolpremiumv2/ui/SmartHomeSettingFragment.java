/*
 * Screen for adding or editing a control unit: a custom action bar carries back and done buttons,
 * and an expandable list shows settings categories. onAttach reads a serialized "deviceItem"
 * extra, and a non-null value switches on edit mode. A loader builds the categories, and
 * onLoadFinished passes them with the unit to SmartHomeSettingAdapter. The done button runs
 * save(), which sends the adapter's unit through SmartHomeCreateTask. On success it merges the
 * returned rooms and devices into DataManager storage and finishes the activity with RESULT_OK.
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
import de.daltezo.casacontrolpremiumv2.home.SmartHomeSettingAdapter;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.ClearAllDevicesTask;
import de.daltezo.casacontrolpremiumv2.ui.service.SmartHomeCreateTask;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartHomeSettingFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>,View.OnClickListener {

	@Inject
	DataManager dataManager;

	protected LockableExpandableListView expandableListView;
	protected ProgressBar progressBar;
	/**
	 * Starts as an empty list rather than null, so the items.isEmpty() check in setListShown works
	 * before the first load finishes; it is also handed to the loader as its initial data.
	 */
	protected List<Category> items = Collections.emptyList();
	private SmartHomeSettingAdapter adapter;
	/**
	 * True while the list, not the progress bar, is the visible view; setListShown compares
	 * against it to decide whether to swap the two views.
	 */
	protected boolean listShown;
	protected boolean edit = false;
	private SmartHome smartHome;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.system_fragment_view, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the loader on every resume, so the categories are rebuilt each time the screen
		// returns to the foreground.
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View homeActionBar = inflater.inflate(R.layout.custom_action_bar_view, null);
		Button homeBtn = (Button) homeActionBar.findViewById(R.id.btn_home);
		homeBtn.setVisibility(View.VISIBLE);
		homeBtn.setBackgroundResource(R.drawable.btn_back_selector);
		homeBtn.setText(R.string.btn_back);
		homeBtn.setOnClickListener(this);
		TextView textView = (TextView) homeActionBar.findViewById(R.id.textView);
		// edit is already set here because onAttach runs before onCreate, so the title matches the
		// mode.
		if (edit) {
			textView.setText(R.string.edit_control_unit);
		} else {
			textView.setText(R.string.add_control_unit);
		}
		Button doneBtn = (Button) homeActionBar.findViewById(R.id.button1);
		doneBtn.setVisibility(View.VISIBLE);
		doneBtn.setBackgroundResource(R.drawable.btn_ok_selector);
		doneBtn.setText(R.string.btn_done);
		doneBtn.setOnClickListener(this);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
		actionBar.setCustomView(homeActionBar, layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * Shows the progress bar first, then restarts the loader with a "forceRefresh" flag;
	 * onCreateLoader here does not read its args, so the rebuilt categories are the same as after
	 * refresh().
	 */
	public void forceRefresh() {
		Bundle args = new Bundle();
		args.putBoolean("forceRefresh", true);
		setListShown(false, true);
		refresh(args);
	}

	public void refresh() {
		refresh(null);
	}

	private void refresh(Bundle args) {
		if (!isUsable()) {
			return;
		}
		// restartLoader drops any existing loader with id 0 and creates a new one, so loadData
		// runs again.
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		smartHome = (SmartHome) getSerializableExtra("deviceItem");
		if (smartHome != null) {
			edit = true;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		expandableListView =  (LockableExpandableListView)view.findViewById(android.R.id.list);
		expandableListView.setExpanded(true);
		expandableListView.setGroupIndicator(null);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0 if there is one, instead of always
		// starting a new load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		// Resetting this means the next setListShown(true, …) on a new view takes the branch that
		// swaps the progress bar for the list.
		listShown = false;
		progressBar = null;
		super.onDestroyView();
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		// loadData returns a "manual add" category with a serial number item and an IP address
		// item, then a box name category with no items, plus a delete category only in edit mode;
		// adding yields 2 categories, editing yields 3.
		return new ThrowableLoader2<List<Category>>(getActivity(), items) {
			@Override
			public List<Category> loadData() throws Exception {
				ArrayList<Category> arrayList = new ArrayList<Category>();
				Category manualAddCategory = new Category();
				manualAddCategory.setName(getString(R.string.manual_add));
				List<ControlItem> controlItems = new ArrayList<ControlItem>();

				ControlItem snItem = new ControlItem();
				snItem.setName(getString(R.string.serial_number));
				snItem.setHint(getString(R.string.serial_number_hint));
				controlItems.add(snItem);

				ControlItem ipAddressItem = new ControlItem();
				ipAddressItem.setName(getString(R.string.ip_address));
				ipAddressItem.setHint(getString(R.string.ip_address_hint));
				controlItems.add(ipAddressItem);

				manualAddCategory.setControlItems(controlItems);
				arrayList.add(manualAddCategory);
				Category boxNameCategory = new Category();
				boxNameCategory.setName(getString(R.string.set_box_name));
				arrayList.add(boxNameCategory);
				if (edit) {
					Category deleteCategory = new Category();
					deleteCategory.setName(getString(R.string.delete_mcu));
					List<ControlItem> deleteControlItems = new ArrayList<ControlItem>(0);
					ControlItem deleteItem = new ControlItem(getString(R.string.delete_mcu));
					deleteControlItems.add(deleteItem);
					deleteCategory.setControlItems(deleteControlItems);
					arrayList.add(deleteCategory);
				}
				return arrayList;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader,
			List<Category> items) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		// A stored exception means the load failed; only a toast is shown then, and the list stays
		// as it was.
		Exception exception = getException(loader);
		if (exception != null) {
			showError(getErrorMessage(exception));
		} else {
			// The adapter is built before items is replaced and the list shown, so setListShown
			// sees the new list when it checks isEmpty.
			drawRoomItems(items);
			this.items = items;
			showListView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {}

	private void drawRoomItems(List<Category> roomItems) {
		// In add mode a blank SmartHome is created so the adapter has an object to fill in; save()
		// reads it back through adapter.getSmartHome().
		if (smartHome == null) {
		  smartHome = new SmartHome();
		}
		adapter = new SmartHomeSettingAdapter(getActivity(), dataManager, expandableListView, roomItems, smartHome);
		expandableListView.setAdapter(adapter);
		expandableListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	protected void showListView() {
		setListShown(true, isResumed());
	}

	protected int getErrorMessage(Exception exception) {
		return R.string.error_search_load;
	}

	protected void showError(int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Category>> loader) {
		// Loaders that are not ThrowableLoader2 never report an exception here.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2) loader)
				.clearException() : null;
	}

	/**
	 * Returns this so hide, fadeIn and show can be chained in setListShown.
	 */
	private SmartHomeSettingFragment fadeIn(View view, boolean animate) {
		if (view != null)
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
			else
				view.clearAnimation();
		return this;
	}

	private SmartHomeSettingFragment show(View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private SmartHomeSettingFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	public SmartHomeSettingFragment setListShown(boolean shown, boolean animate) {
		if (!isUsable())
			return this;
		// With no state change, only the list's visibility is adjusted: a shown but empty list is
		// hidden. Otherwise the progress bar and list are swapped; e.g. listShown false and
		// setListShown(true, true) hides the bar, fades in the list and makes it visible.
		if (shown == listShown) {
			if (shown && items.isEmpty()) {
				hide(expandableListView);
			} else if (shown) {
				show(expandableListView);
			}
		} else {
			listShown = shown;
			if (shown)
				hide(progressBar).fadeIn(expandableListView, animate)
						.show(expandableListView);
			else
				hide(expandableListView).fadeIn(progressBar, animate).show(
						progressBar);
		}
		return this;
	}

	private void save() {
		SmartHome saveItem = adapter.getSmartHome();
		// A name is required; without one only a toast appears and no task starts.
		if (TextUtils.isEmpty(saveItem.getName())) {
			ToastUtils.show(getActivity(), getString(R.string.pls_mcu_name));
		} else {
				SmartHomeCreateTask task = new SmartHomeCreateTask(getSherlockActivity(), saveItem) {
					@Override
					protected void onSuccess(SmartHome smartHome) throws Exception {
						// A null result skips all storage and leads to the error toast below.
						if (smartHome != null) {
							List<SmartHome> smartHomes = dataManager.getSmartHomes();
							// The first unit ever stored becomes selected; otherwise the unit
							// stays selected only if a stored unit with the same serial number was
							// selected, e.g. re-saving a selected unit keeps it selected.
							if(smartHomes.size() == 0) {
								smartHome.setSelected(true);
							} else {
							 for(SmartHome storedSmartHome : smartHomes) {
								if(storedSmartHome.getSerialNumber().equals(smartHome.getSerialNumber())) {
									if(storedSmartHome.isSelected()) {
										smartHome.setSelected(true);
									}
								}
							 }
					        }
							// The returned row id becomes the unit's id and the mcuId of every
							// room and device stored below.
							long id = dataManager.storeSmartHome(smartHome);
							smartHome.setId(Long.valueOf(id).intValue());
							// keep local ids and sort order of rooms that already exist
							Map<String, ControlItem> map = new HashMap<String, ControlItem>();
							// Rooms without a room UUID are left out of the map, so they can never
							// pass their id or sort order on.
							List<ControlItem> controlItems = dataManager.getRooms(smartHome);
							for(ControlItem controlItem : controlItems) {
								if(!TextUtils.isEmpty(controlItem.getRoomUUID()))
									map.put(controlItem.getRoomUUID(), controlItem);
							}
							for(ControlItem controlItem: smartHome.getRoomItems()) {
								controlItem.setMcuId(id);
								ControlItem storedRoom = map.get(controlItem.getRoomUUID());
								if(storedRoom != null) {
								   controlItem.setId(storedRoom.getId());
								   controlItem.setSortId(storedRoom.getSortId());
								}
							}
							// Ids and sort order are copied before the unit's rooms are removed,
							// so storing them again keeps each room's identity.
							dataManager.removeRoomBySmartHomeId(id);
							dataManager.storeRooms(smartHome.getRoomItems());
							// Read after storeRooms so that every reported room, new ones
							// included, can be looked up by room UUID for its database id; each
							// reported room UUID must be found there, because dbRoomItem is
							// dereferenced.
							Map<String, ControlItem> roomItemMap = dataManager.getRoomsMap();
							Map<String, ControlItem> storedDeviceMap = new HashMap<String, ControlItem>();
							List<ControlItem> storedDevices = dataManager.getControlItems(smartHome);
							for(ControlItem controlItem: storedDevices) {
								// Devices without a device UUID are not in storedDeviceMap, so the
								// cleanup loop below never removes them.
								if(!TextUtils.isEmpty(controlItem.getDeviceUUID())) {
								 storedDeviceMap.put(controlItem.getDeviceUUID(), controlItem);
								}
							}
							List<ControlItem> reportedDevices = new ArrayList<ControlItem>();
							for(ControlItem roomItem : smartHome.getRoomItems()) {
								ControlItem dbRoomItem = roomItemMap.get(roomItem.getRoomUUID());
								List<ControlItem> items = roomItem.getControlItems();
								for(ControlItem deviceItem : items) {
									deviceItem.setRoomId(dbRoomItem.getId());
									deviceItem.setMcuId(id);
									reportedDevices.add(deviceItem);
								}
							}
							// update known devices, store new ones, then drop local devices no longer reported
							for(ControlItem controlItem: reportedDevices) {
								ControlItem storedDevice = storedDeviceMap.get(controlItem.getDeviceUUID());
								if(storedDevice != null) {
									storedDevice.setName(controlItem.getName());
									storedDevice.setEnergyMeterValue(controlItem.getEnergyMeterValue());
									storedDevice.setPresetStatus(controlItem.getPresetStatus());
									storedDevice.setThermostatValue(controlItem.getThermostatValue());
									// Taking the entry out of storedDeviceMap marks the device as
									// still reported, which keeps it from being deleted afterwards.
									storedDeviceMap.remove(controlItem.getDeviceUUID());
									storedDevice.setOnOffValue(controlItem.isOnOffValue());
									storedDevice.setOnOffValue2(controlItem.isOnOffValue2());
									storedDevice.setSocketId(controlItem.getSocketId());
									storedDevice.setRoomId(controlItem.getRoomId());
									dataManager.storeControlItem(storedDevice);
								} else {
									// A device whose UUID has no stored match is stored as
									// reported.
									dataManager.storeControlItem(controlItem);
								}
							}
							// Entries still in the map are stored devices the unit no longer
							// reports; they are deleted by database id.
							for(ControlItem controlItem:storedDeviceMap.values()) {
								dataManager.removeControlItemById(controlItem.getDbId());
							}
					}
					super.onSuccess(smartHome);
					if (smartHome == null) {
							ToastUtils.show(getSherlockActivity(), "Please check smarthome device.");
					} else {
						// The caller receives RESULT_OK only when a unit came back and was stored.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}

				@Override
				protected void onException(Exception e) throws RuntimeException {
					super.onException(e);
				}
			};
			task.create();
		}
	}

	/**
	 * Removes devices, then rooms, then the unit itself, all keyed by the unit's id.
	 */
	private void deleteSmartHomeFromLocalDb(long deviceId) throws Exception {
		dataManager.removeDeviceItemBySmartHomeId(deviceId);
		dataManager.removeRoomBySmartHomeId(deviceId);
		dataManager.removeSmartHomeById(deviceId);
	}

	private void clearAllDevices() {
		// The progress bar is hidden again on both success and failure of the task.
		show(progressBar);
		new ClearAllDevicesTask(getActivity(), smartHome) {
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				hide(progressBar);
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				super.onSuccess(aBoolean);
				hide(progressBar);
			}
		}.execute();
	}

	public SmartHomeSettingAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onClick(View v) {
		// button1 is the done button and saves; btn_home is the back button and behaves like the
		// system back key.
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
