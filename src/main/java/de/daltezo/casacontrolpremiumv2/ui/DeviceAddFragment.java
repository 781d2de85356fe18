/*
 * Builds the form for adding or editing a device, then pairs the device with the current base
 * station and stores it. onAttach reads a "controlItem" extra to pick edit mode, and
 * onActivityCreated starts loader 0. The loader reads schedule items and builds the category list
 * in initCategories, off the main thread. onLoadFinished wraps that list in a DeviceAddAdapter and
 * shows it. The Done and pair buttons run createDevice, then pairDevice, which picks a thermostat,
 * shutters or generic create task by category; success stores the item and finishes the activity
 * with RESULT_OK. The scheduleItems list is filled by the loader, put into the time-control
 * category and changed in place by onActivityResult.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;
import de.daltezo.casacontrolpremiumv2.home.DeviceAddAdapter;
import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.scene.WeekDayTask;
import de.daltezo.casacontrolpremiumv2.ui.service.DeviceCreateTask;
import de.daltezo.casacontrolpremiumv2.ui.service.ShuttersCreateTask;
import de.daltezo.casacontrolpremiumv2.ui.service.ThermostatCreateTask;
import de.daltezo.casacontrolpremiumv2.util.ApiUtils;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own loader callback for the category list and as the click listener for the back,
 * Done and pair buttons.
 */
public class DeviceAddFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>, View.OnClickListener {
	/**
	 * Starts as an empty list so that setListShown can call isEmpty before the first load
	 * finishes; the same list is handed to each new loader.
	 */
	protected List<Category> items = Collections.emptyList();
	@Inject
	private DataManager dataManager;

	/**
	 * Set by initCategories on the loader's thread; it stays null if there is no current smart
	 * home, and pairDevice then stops with a toast.
	 */
	private SmartHome smartHome;
	protected LockableExpandableListView expandableListView;
	protected LinearLayout pair_error, pair_success;
	private DeviceAddAdapter adapter;
	protected ProgressBar progressBar;
	protected Button pairBtn;
	private Button btnFinish;
	/**
	 * Records whether the list, rather than the progress bar, is currently visible, so that
	 * setListShown can tell a real switch from a repeat call.
	 */
	protected boolean listShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_add_view, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom action bar view holds the back button, the title and the Done button; edit is
		// already set here because onAttach runs before onCreate.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view, null);
		assert customNav != null;
		Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);
		btn_home.setBackgroundResource(R.drawable.btn_back_selector);
		btn_home.setText(getActivity().getString(R.string.btn_back));
		btn_home.setOnClickListener(this);

		TextView textView = (TextView) customNav.findViewById(R.id.textView);

		if (edit)
			textView.setText(R.string.edit_device);
		else {
			textView.setText(R.string.add_device);

		}

		// In edit mode initCategories makes this Done button visible; otherwise it keeps the
		// visibility set in the layout.
		btnFinish = (Button) customNav.findViewById(R.id.button1);
		btnFinish.setBackgroundResource(R.drawable.btn_ok_selector);
		btnFinish.setText(R.string.btn_done);
		btnFinish.setOnClickListener(this);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * In edit mode this starts as the item passed in; createDevice replaces it with the adapter's
	 * item, and a successful task replaces it with the item the task returned.
	 */
	private ControlItem controlItem;

	private boolean edit = false;
	private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A non-null "controlItem" extra is the only thing that switches the fragment into edit
		// mode.
		controlItem = (ControlItem) getSerializableExtra("controlItem");
		if (controlItem != null) {
			edit = true;
		}
	}

	public void refresh() {
		refresh(null);
	}

	/**
	 * Restarts loader 0 so that initCategories runs again, but only while isUsable allows it.
	 */
	private void refresh(final Bundle args) {
		if (this.isUsable())
			getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		expandableListView = (LockableExpandableListView) view.findViewById(android.R.id.list);
		expandableListView.setGroupIndicator(null);
		expandableListView.setExpanded(true);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false leaves the normal expand and collapse in place; the handler only
				// hides the keyboard first.
				ApiUtils.hideKeyboard(expandableListView);
				return false;
			}
		});
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		pairBtn = (Button) view.findViewById(R.id.pair_button);
		pairBtn.setVisibility(View.VISIBLE);
		pair_error = (LinearLayout) view.findViewById(R.id.pair_error);
		pair_success = (LinearLayout) view.findViewById(R.id.pair_success);
		pairBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader that already exists for id 0, so a re-created view gets its
		// data without a second load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		// Resetting listShown here means the next setListShown(true) runs the full
		// progress-to-list switch on the new views.
		listShown = false;
		progressBar = null;
		pair_success = null;
		pair_error = null;
		pairBtn = null;
		super.onDestroyView();
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Category>>(getActivity(), items) {
			@Override
			public List<Category> loadData() throws Exception {
				if (edit && controlItem != null) {
					// Refreshes scheduleItems from the database before the categories are built,
					// so the time-control category gets the stored schedule.
					scheduleItems = dataManager.getScheduleItems(controlItem.getDbId());
				}
				return initCategories();
			}
		};
	}

	/**
	 * Builds the categories in a fixed order: device category, device type, name and room, then
	 * time control for thermostats and delete, both in edit mode only. If there is no current
	 * smart home it returns an empty list, which setListShown turns into a hidden list and pair
	 * button.
	 */
	private ArrayList<Category> initCategories() throws Exception {

		smartHome = dataManager.getCurrentSmartHome();
		if (smartHome == null) {
			return new ArrayList<Category>();
		}

		ArrayList<Category> categories = new ArrayList<Category>();

		Category deviceTypeCategory = new Category();
		deviceTypeCategory.setName(getString(R.string.item_number));

		Category deviceCategory = new Category();
		deviceCategory.setName(getString(R.string.device_type_name));
		deviceCategory.setControlItems(DeviceUtils.getCategories());
		// When adding, the first category already flagged on decides which device types are
		// listed, and the first of those types is marked on; if no category is flagged, the type
		// category gets no items.
		if (!edit) {
			for (ControlItem c : deviceCategory.getControlItems()) {
				if (c.isOnOffValue()) {
					List<ControlItem> controlItems = DeviceUtils.getDeviceTypes(Long.valueOf(c.getId()).intValue());
					controlItems.get(0).setOnOffValue(true);
					deviceTypeCategory.setControlItems(controlItems);
					break;
				}
			}
		} else {
			// When editing, the stored category, device type and room are the only ones marked on.
			// This runs on the loader's thread, so the Done button is shown on the main thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ViewUtils.setGone(btnFinish, false);
				}
			});
			for (ControlItem c : deviceCategory.getControlItems()) {
				if (c.getId() == controlItem.getCategoryId()) {
					c.setId(controlItem.getCategoryId());
					c.setOnOffValue(true);
					List<ControlItem> controlItems = DeviceUtils.getDeviceTypes(Long.valueOf(c.getId()).intValue());
					for (ControlItem item : controlItems) {
						if (controlItem.getDeviceTypeId() == item.getId()) {
							item.setOnOffValue(true);
						}
					}
					deviceTypeCategory.setControlItems(controlItems);
				} else {
					c.setOnOffValue(false);
				}
			}
		}

		categories.add(deviceCategory);
		categories.add(deviceTypeCategory);

		Category nameCategory = new Category();
		nameCategory.setName(getString(R.string.device_name_set));
		List<ControlItem> controlItems = new ArrayList<ControlItem>();
		// In edit mode the name row is backed by the edited controlItem itself rather than by a
		// new empty item.
		ControlItem nameItem = new ControlItem("");
		if (edit)
			nameItem = controlItem;
		nameItem.setHint(getString(R.string.device_name_set));
		controlItems.add(nameItem);
		nameCategory.setControlItems(controlItems);
		categories.add(nameCategory);

		Category roomCategory = new Category();
		roomCategory.setName(getString(R.string.room_set));

		// The rooms come from the current smart home; in edit mode the stored room is the only one
		// flagged on.
		roomCategory.setControlItems(dataManager.getRooms(smartHome));
		if (edit) {
			for (ControlItem c : roomCategory.getControlItems()) {
				if (c.getId() == controlItem.getRoomId()) {
					c.setId(controlItem.getRoomId());
					c.setOnOffValue(true);
				} else {
					c.setOnOffValue(false);
				}
			}
		}
		categories.add(roomCategory);

		if (edit) {

			// category 3 devices get a time control section
			if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_THERMOSTAT) {
				Category timeCategory = new Category();
				timeCategory.setName(getString(R.string.time_control));

				timeCategory.setScheduleItems(scheduleItems);

				ControlItem addActionItem = new ControlItem(getString(R.string.time_control_text));

				List<ControlItem> timeControlItems = new ArrayList<ControlItem>();
				timeControlItems.add(addActionItem);
				timeCategory.setControlItems(timeControlItems);
				categories.add(timeCategory);

			}

			Category deleteCategory = new Category();
			deleteCategory.setName(getString(R.string.delete_this_device));
			List<ControlItem> deleteControlItems = new ArrayList<ControlItem>(0);

			ControlItem deleteItem = new ControlItem(getString(R.string.delete_this_device));
			deleteControlItems.add(deleteItem);
			deleteCategory.setControlItems(deleteControlItems);
			categories.add(deleteCategory);
		}

		return categories;
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader, List<Category> items) {
		// Clears the action bar's busy indicator whether the load failed or succeeded.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		// getException clears the stored exception, so a failure is reported only once.
		Exception exception = getException(loader);
		if (exception != null) {
			showError(getErrorMessage(exception));
		} else {
			drawRoomItems(items);
			// items must be set before showListView, because setListShown reads
			// items.isEmpty().
			this.items = items;
			showListView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {
	}

	private void drawRoomItems(List<Category> roomItems) {
		// Builds a new adapter on every load; setControlItem gives the adapter the edited item,
		// and createDevice later reads it back with getControlItem.
		adapter = new DeviceAddAdapter(getSherlockActivity(), expandableListView, roomItems, dataManager, edit);
		if (controlItem != null)
			adapter.setControlItem(controlItem);
		expandableListView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Merges an edited or new schedule entry by id. For example, an entry with id 5 returned
		// while the list holds ids 3 and 5 updates the second entry in place, or removes it when
		// "deleted" is true; an id not in the list is appended.
		if (requestCode == Constants.REQ_SCHEDULE_ADD && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				ScheduleItem item = (ScheduleItem) data.getSerializableExtra("scheduleItem");
				boolean deleted = data.getBooleanExtra("deleted", false);

				if (item != null) {
					boolean exist = false;
					for (Iterator<ScheduleItem> itr = scheduleItems.iterator(); itr.hasNext();) {
						ScheduleItem scheduleItem = itr.next();
						if (scheduleItem.getId() == item.getId()) {
							exist = true;
							scheduleItem.setThermostatValue(item.getThermostatValue());
							scheduleItem.setPresetStatus(item.getPresetStatus());
							scheduleItem.setDays(item.getDays());
							scheduleItem.setDimmen(item.getDimmen());
							scheduleItem.setName(item.getName());
							scheduleItem.setTime(item.getTime());
							scheduleItem.setOnOffValue(item.isOnOffValue());
							if (deleted) {
								itr.remove();
							}
							break;
						}
					}

					if (!exist) {
						scheduleItems.add(item);
					}

					// The list was changed in place, so the adapter is only told to redraw.
					adapter.notifyDataSetChanged();

				}

			}
		}
	}

	protected void showListView() {
		// The list fades in only when the fragment is resumed; otherwise it appears without
		// animation.
		setListShown(true, isResumed());
	}

	protected int getErrorMessage(Exception exception) {
		// Every load failure maps to the same search-load message.
		return R.string.error_search_load;
	}

	protected void showError(int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Category>> loader) {
		// Loaders other than ThrowableLoader2 never report an exception here.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader).clearException() : null;
	}

	/**
	 * Starts a fade-in or clears any running animation on the view, and returns the fragment so
	 * calls can be chained.
	 */
	private DeviceAddFragment fadeIn(final View view, boolean animate) {
		if (view != null)
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			else
				view.clearAnimation();
		return this;
	}

	private DeviceAddFragment show(View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private DeviceAddFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	/**
	 * A repeat call with the same shown value only matches the list and pair button to whether
	 * items is empty. A real change swaps the progress bar and the list. For example, the first
	 * load with four categories moves listShown from false to true: the progress bar hides, the
	 * list fades in, and the list and pair button show. A later call that finds items empty hides
	 * both.
	 */
	public DeviceAddFragment setListShown(final boolean shown, final boolean animate) {
		if (isUsable()) {
			if (shown == listShown) {
				if (shown)
					if (items.isEmpty())
						hide(expandableListView).hide(pairBtn);
					else
						show(expandableListView).show(pairBtn);
				return this;
			}

			listShown = shown;

			if (shown)
				hide(progressBar).fadeIn(expandableListView, animate).show(expandableListView).show(pairBtn);
			else
				hide(expandableListView).fadeIn(progressBar, animate).show(progressBar).hide(pairBtn);
		}
		return this;
	}

	/**
	 * Fills defaults before checking input: category 0 becomes 1, and device type 0 becomes the
	 * first type of that category, or 1 if it has none. Pairing starts only once a name and a room
	 * are set. The item comes from the adapter, so nothing happens before the load has finished.
	 */
	private void createDevice() {
		// Before the load has finished there is no adapter and so no item to read.
		if (adapter == null)
			return;
		controlItem = adapter.getControlItem();
		if (controlItem.getCategoryId() == 0) {
			controlItem.setCategoryId(1);
		}
		if (controlItem.getDeviceTypeId() == 0) {
			List<ControlItem> controlItems = DeviceUtils.getDeviceTypes(controlItem.getCategoryId());
			if (!controlItems.isEmpty()) {
				controlItem.setDeviceTypeId(controlItems.get(0).getId());
			} else
				controlItem.setDeviceTypeId(1);
		}

		if (smartHome != null) {
			controlItem.setMcuId(smartHome.getId());
		}
		if (TextUtils.isEmpty(controlItem.getName())) {
			ToastUtils.show(getActivity(), getActivity().getString(R.string.pls_enter_device_name));
		} else if (controlItem.getRoomId() == 0) {
			ToastUtils.show(getActivity(), getActivity().getString(R.string.pls_select_room));
		} else {
			pairDevice();
		}
	}

	/**
	 * Stores the item, then sends the stored schedule with a WeekDayTask when the item has a
	 * positive database id and device type 6. In that case the activity finishes only when the
	 * task succeeds; on failure a toast appears and the form stays open. Any other item finishes
	 * the activity with RESULT_OK at once.
	 */
	private void saveToDataBase() {
		dataManager.storeControlItem(controlItem);
		// device type 6 needs its schedule sent after storing
		if (controlItem.getDbId() > 0 && 6 == controlItem.getDeviceTypeId()) {
			List<ScheduleItem> scheduleItems = dataManager.getScheduleItems(controlItem.getDbId());
			WeekDayTask weekDayTask = new WeekDayTask(getSherlockActivity(), smartHome, controlItem, scheduleItems, false) {
				@Override
				protected void onSuccess(Boolean aBoolean) throws Exception {
					super.onSuccess(aBoolean);
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}

				@Override
				protected void onException(Exception e) throws RuntimeException {
					super.onException(e);
					ToastUtils.show(getSherlockActivity(), "Error");
				}

			};
			weekDayTask.create();
		}

		else {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}

	}

	/**
	 * A thermostat without a UUID asks the user to confirm before the pairing step, and one with a
	 * UUID goes straight to the create step. Shutters without a UUID start the up phase, and
	 * shutters with one go to the create step. Every other category uses the generic create task.
	 */
	private void pairDevice() {
		if (smartHome == null) {
			ToastUtils.show(getSherlockActivity(), R.string.please_add_base_station);
			return;
		}

		if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_THERMOSTAT) {
			if (TextUtils.isEmpty(controlItem.getDeviceUUID()))
				thermostatPairAlert();
			else {
				pairThermostatAndCreate(ThermostatCreateTask.THERMOSTAT_CREATE);
			}
		} else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_SHUTTERS) {
			if (TextUtils.isEmpty(controlItem.getDeviceUUID())) {
				// For shutters the on/off flag marks the pairing phase: true means the up phase,
				// and shuttersPairAlert reads it to choose the message and the next step.
				controlItem.setOnOffValue(true);
				pairShuttersTask(ShuttersCreateTask.SHUTTERS_PAIR_UP);
			} else {
				pairShuttersTask(ShuttersCreateTask.SHUTTERS_PAIR_CREATE);
			}

		} else {
			pairAndCreate();
		}
	}

	private void thermostatPairAlert() {
		// Cancel only closes this dialog; the confirm button, in the neutral BUTTON3 slot, starts
		// the thermostat pairing step.
		AlertDialog dialog = LightAlertDialog.create(getSherlockActivity());
		dialog.setMessage(getString(R.string.message_pair_termostat));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setButton(DialogInterface.BUTTON3, getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pairThermostatAndCreate(ThermostatCreateTask.THERMOSTAT_PAIR);
			}
		});
		dialog.show();
	}

	/**
	 * Buttons in an AlertDialog dismiss it after their click handler, so the dismiss listener
	 * below, which runs step 4, also runs after a button that started no step itself. Here step is
	 * the error code from the thermostat task: OK retries that code as the next step unless it is
	 * 9, and Cancel runs step 4 itself when the code is 2. A button that starts a step takes the
	 * dismiss listener off first, so step 4 never runs twice or beside a retry.
	 */
	private void thermostatErrorPairAlert(String message, final int step) {
		final String btnMessage;
		// The retry button is always labelled OK, whatever the error code.
		btnMessage = getString(android.R.string.ok);

		AlertDialog dialog = LightAlertDialog.create(getSherlockActivity());

		dialog.setMessage(message);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The cancel-pairing step runs on dismiss only when the item has no UUID yet and
				// has a positive id.
				if (TextUtils.isEmpty(controlItem.getDeviceUUID()) && controlItem.getId() > 0) {
					pairThermostatAndCreate(ThermostatCreateTask.THERMOSTAT_CANCEL_PAIR);
				}

			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (step == 2) {
					((AlertDialog) dialog).setOnDismissListener(null);
					pairThermostatAndCreate(ThermostatCreateTask.THERMOSTAT_CANCEL_PAIR);
				}
				dialog.dismiss();
			}
		});
		dialog.setButton(DialogInterface.BUTTON3, btnMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (step != 9) {
					((AlertDialog) dialog).setOnDismissListener(null);
					pairThermostatAndCreate(step);
				}
			}
		});
		dialog.show();
	}

	/**
	 * On success a non-null item is adopted, the success panel is shown and the item is saved; a
	 * null item shows the error panel. A SmartHomeException shows its error message as a toast,
	 * and other exceptions get only the task's own handling.
	 */
	private void pairAndCreate() {
		DeviceCreateTask task = new DeviceCreateTask(getSherlockActivity(), smartHome, controlItem) {

			@Override
			protected void onSuccess(ControlItem controlItem) throws Exception {
				super.onSuccess(controlItem);
				if (controlItem != null) {
					// Replaces the form's item with the one the task returned, so saveToDataBase
					// stores the returned item.
					DeviceAddFragment.this.controlItem = controlItem;
					show(pair_success);
					saveToDataBase();
				} else {
					show(pair_error);
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				if (e instanceof SmartHomeException) {
					SmartHomeException smartHomeException = ((SmartHomeException) e);
					ToastUtils.show(getSherlockActivity(), smartHomeException.getSmartHomeError().getMessage());
				}
			}

		};

		task.create();
	}

	/**
	 * Has the same success path as pairAndCreate. A SmartHomeException opens the error dialog with
	 * the error code as its step, so the user can retry from that code.
	 */
	private void pairThermostatAndCreate(int step) {
		ThermostatCreateTask task = new ThermostatCreateTask(getSherlockActivity(), smartHome, controlItem, step) {

			@Override
			protected void onSuccess(ControlItem controlItem) throws Exception {
				super.onSuccess(controlItem);
				if (controlItem != null) {
					DeviceAddFragment.this.controlItem = controlItem;
					show(pair_success);
					saveToDataBase();
				} else {
					show(pair_error);
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				if (e instanceof SmartHomeException) {
					SmartHomeException smartHomeException = ((SmartHomeException) e);
					SmartHomeError error = smartHomeException.getSmartHomeError();
					thermostatErrorPairAlert(error.getMessage(), error.getCode());
				}
			}

		};
		task.create();
	}

	/**
	 * When the on/off flag is true, the dialog shows the up message with a Next button that leads
	 * to the down step. When it is false, it shows the down message with a Confirm button that
	 * leads to the create step. Cancel only closes the dialog, and pairing stops.
	 */
	private void shuttersPairAlert() {
		final String btnMessage;
		if (controlItem.isOnOffValue()) {
			btnMessage = getString(R.string.next);
		} else {
			btnMessage = getString(R.string.confirm);
		}
		final String message;
		if (controlItem.isOnOffValue()) {
			message = getString(R.string.message_pair_shutters_up);
		} else {
			message = getString(R.string.message_pair_shutters_down);
		}

		final int nextStep = controlItem.isOnOffValue() ? ShuttersCreateTask.SHUTTERS_PAIR_DOWN : ShuttersCreateTask.SHUTTERS_PAIR_CREATE;

		AlertDialog dialog = LightAlertDialog.create(getSherlockActivity());
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setButton(DialogInterface.BUTTON3, btnMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pairShuttersTask(nextStep);
			}
		});
		dialog.show();
	}

	private void pairShuttersTask(int step) {
		ShuttersCreateTask task = new ShuttersCreateTask(getSherlockActivity(), smartHome, controlItem, step) {

			@Override
			protected void onSuccess(ControlItem controlItem) throws Exception {
				super.onSuccess(controlItem);
				if (controlItem != null) {
					// After the up or down phase the flag is set on the returned item and the next
					// dialog is shown. Only the final create step adopts the item, shows the
					// success panel and saves.
					if (step == ShuttersCreateTask.SHUTTERS_PAIR_UP) {
						controlItem.setOnOffValue(true);
						shuttersPairAlert();
					} else if (step == ShuttersCreateTask.SHUTTERS_PAIR_DOWN) {
						controlItem.setOnOffValue(false);
						shuttersPairAlert();
					} else {
						DeviceAddFragment.this.controlItem = controlItem;
						show(pair_success);
						saveToDataBase();
					}

				} else {
					show(pair_error);
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				// A failed shutters step shows neither panel and no message beyond the task's own
				// handling.
				super.onException(e);
			}

		};

		task.create();
	}

	@Override
	public void onClick(View v) {
		// Done and the pair button both run createDevice; the back button hands control to the
		// activity's back handling.
		switch (v.getId()) {
		case R.id.button1:
			createDevice();
			break;
		case R.id.btn_home:
			getActivity().onBackPressed();
			break;
		case R.id.pair_button:
			createDevice();
			break;
		}

	}
}
