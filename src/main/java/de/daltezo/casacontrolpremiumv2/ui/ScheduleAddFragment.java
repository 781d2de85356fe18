/*
 * Creates or edits a schedule for one control item and returns it to the calling activity.
 * onAttach reads the control item id and an optional scheduleItem extra, whose presence switches
 * on edit mode. Loader 0 runs initCategories, which sets the smartHome, controlItem and allDays
 * fields and fills the schedule with 24 hourly TimeItems. onLoadFinished passes these to a new
 * ScheduleAddAdapter and swaps the progress bar for the list. Done reads the schedule back from
 * the adapter, joins the hourly states into a comma string, stores it and finishes with RESULT_OK
 * and the item.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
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
import de.daltezo.casacontrolpremiumv2.domain.TimeItem;
import de.daltezo.casacontrolpremiumv2.home.ScheduleAddAdapter;
import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScheduleAddFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<Category>>, View.OnClickListener {

	@Inject
	private DataManager dataManager;

	/**
	 * Starts empty. setListShown reads it to decide whether a shown list is hidden because it has
	 * no entries.
	 */
	protected List<Category> items = Collections.emptyList();

	protected ProgressBar progressBar;

	/**
	 * Tracks whether the list or the progress bar is currently shown. setListShown swaps the two
	 * views only when the requested state differs from this flag.
	 */
	protected boolean listShown;

	private ScheduleAddAdapter adapter;

	protected LockableExpandableListView expandableListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.scene_fragment_view, null);
	}

	/**
	 * The schedule being edited. It is set in onAttach, filled with time items by initCategories,
	 * given to the adapter, replaced on save and cleared in onDestroyView.
	 */
	private ScheduleItem scheduleItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customNav = LayoutInflater.from(getActivity()).inflate(
				R.layout.custom_action_bar_view, null);
		assert customNav != null;
		Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);
		btn_home.setBackgroundResource(R.drawable.btn_back_selector);
		btn_home.setText(R.string.btn_back);
		// The back button and the done button both go to onClick, which tells them apart by view
		// id.
		btn_home.setOnClickListener(this);
		TextView textView = (TextView) customNav.findViewById(R.id.textView);
		textView.setText(R.string.time_control_empty_text);
		Button button1 = (Button) customNav.findViewById(R.id.button1);
		button1.setVisibility(View.VISIBLE);
		button1.setBackgroundResource(R.drawable.btn_ok_selector);
		button1.setText(R.string.btn_done);
		button1.setOnClickListener(this);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Defaults to 0, in which case initCategories does not look up a control item.
		controlItemId = this.getLongExtra("CONTROL_ITEM_ID", 0);
		scheduleItem = (ScheduleItem) getSerializableExtra("scheduleItem");
		// A scheduleItem extra means an existing schedule is being edited. Otherwise a fresh
		// ScheduleItem is created for a new one.
		if (scheduleItem != null) {
			edit = true;
		} else {
			scheduleItem = new ScheduleItem();
		}
	}

	public void refresh() {
		refresh(null);
	}

	private void refresh(final Bundle args) {
		// The loader restarts only when isUsable() allows it, and a restart discards the previous
		// result.
		if (isUsable())
			getLoaderManager().restartLoader(0, args, this);
	}

	private SmartHome smartHome;
	private long controlItemId = 0;
	private boolean edit = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		expandableListView = (LockableExpandableListView) view
				.findViewById(android.R.id.list);
		expandableListView.setGroupIndicator(null);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts here, after onViewCreated has found the list and progress bar that
		// onLoadFinished uses.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		listShown = false;
		progressBar = null;
		scheduleItem = null;
		super.onDestroyView();
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Category>>(getActivity(), items) {

			@Override
			public List<Category> loadData() throws Exception {
				return initCategories();
			}
		};
	}

	private List<String> allDays;
	private ControlItem controlItem;

	private ArrayList<Category> initCategories() throws Exception {
        smartHome = dataManager.getCurrentSmartHome();
		if (controlItemId > 0 ) {
			controlItem = dataManager.getControlItemById(controlItemId);
		}

		List<ScheduleItem> allScheduleItems = dataManager
				.getScheduleItems(controlItemId);
		allDays = new ArrayList<String>();
		// Collects the days already used by this control item's other schedules, for the adapter.
		// The schedule being edited is skipped by id, so its own days stay free. For example,
		// other schedules with days "x,y" and "z" give allDays [x, y, z].
		for (ScheduleItem item : allScheduleItems) {
			if (scheduleItem.getId() != item.getId()) {
				String[] days = item.getDays().split(",");
				allDays.addAll(Arrays.asList(days));
			}
		}
		ArrayList<Category> categories = new ArrayList<Category>();
		Category category = new Category();
		category.setName(getString(R.string.time_control_date_text));
		categories.add(category);

		List<TimeItem> timeItems = new ArrayList<TimeItem>();
		if (edit) {
			List<String> list = new ArrayList<String>(
					Arrays.asList(scheduleItem.getTime().split(",")));

			// In edit mode the stored time must be a comma list with at least 24 integers, one
			// preset status per hour. Entry i becomes TimeItem(i, value), so "4,0,..." gives hour
			// 0 status 4 and hour 1 status 0. Fewer entries or a non-number makes loadData throw.
			for (int i = 0; i < 24; i++) {
				timeItems.add(new TimeItem(i, Integer.valueOf(list.get(i))));
			}

			scheduleItem.setTimeItems(timeItems);
			// Edit mode adds a second category after the date category, holding a single "Delete
			// schedule item" entry.
			Category deleteCategory = new Category();
			deleteCategory.setName("Delete schedule item");
			List<ControlItem> deleteControlItems = new ArrayList<ControlItem>(0);
			ControlItem deleteItem = new ControlItem("Delete schedule item");
			deleteControlItems.add(deleteItem);
			deleteCategory.setControlItems(deleteControlItems);
			categories.add(deleteCategory);
		} else {
			for (int i = 0; i < 24; i++) {
				// A new schedule starts with preset status 4 for each of the 24 hours.
				timeItems.add(new TimeItem(i, 4));
			}
			scheduleItem.setTimeItems(timeItems);
		}

		return categories;
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader,
			List<Category> items) {
		// The indeterminate action-bar progress is hidden whether the load succeeded or failed.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		Exception exception = getException(loader);
		if (exception != null) {
			// On failure only a toast is shown, and the adapter and list are left as they were.
			showError(getErrorMessage(exception));
		} else {
			drawRoomItems(items);
			// Stored before showListView because setListShown reads `items` to decide whether
			// the list is visible.
			this.items = items;
			showListView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {

	}

	/**
	 * Draw room items
	 * 
	 * @param roomItems
	 */
	private void drawRoomItems(List<Category> roomItems) {

		// A new adapter is built on each load from the fields set by initCategories. It holds
		// scheduleItem, which save later reads back through getScheduleItem.
		adapter = new ScheduleAddAdapter(getActivity(), smartHome, expandableListView,
				roomItems, dataManager, scheduleItem, allDays, controlItem);
		expandableListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Handle clicks for save and back
		switch (v.getId()) {
		case R.id.button1:
			save();
			break;
		case R.id.btn_home:
			// Back goes through the activity. ScheduleAddActivity finishes there without setting a
			// result.
			getActivity().onBackPressed();
			break;
		}
	}

	/**
	 * Save ScheduleItem
	 */
	private void save() {
		// The progress bar is shown for the save and hidden again on both the error path and the
		// stored path.
		show(progressBar);
		ScheduleItem saveItem = adapter.getScheduleItem();
		saveItem.setControlItemId(controlItemId);
		// At least one weekday must be chosen. An empty days string keeps the screen open and
		// shows a toast.
		if (TextUtils.isEmpty(saveItem.getDays())) {
			hide(progressBar);
			ToastUtils.show(
					getActivity(),
					getString(R.string.please_select_week_days));
		} else {
			String times = "";

			// isFirst keeps a comma out of the front. Statuses 4, 4, 0 join to "4,4,0", the format
			// initCategories parses back in edit mode.
			boolean isFirst = true;
			for (TimeItem item : saveItem.getTimeItems()) {

				times += ((isFirst) ? "" : ",") + item.getPresetStatus();
				isFirst = false;
			}
			saveItem.setTime(times);
			scheduleItem = saveItem;
			saveToDataBase(saveItem);
			hide(progressBar);
		}
	}

	/**
	 * Set schedule to Data store
	 * 
	 */
	private void saveToDataBase(ScheduleItem scheduleItem) {
		// storeScheduleItem returns an id. A new item, with id below 1, takes that id so the
		// caller receives it, while an existing item keeps its own.
		long id = dataManager.storeScheduleItem(scheduleItem);
		dataManager.getScheduleItems(-1L);
		Intent intent = new Intent();
		if (scheduleItem.getId() < 1) {
			scheduleItem.setId(id);
		}
		// deleted=false marks this result as a save.
		intent.putExtra("deleted", false);
		intent.putExtra("scheduleItem", scheduleItem);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Show the list
	 */
	protected void showListView() {
		// The change is animated only while the fragment is resumed.
		setListShown(true, isResumed());
	}

	/**
	 * Get error message for exception
	 * 
	 * @param e
	 * @return error message
	 */
	protected int getErrorMessage(Exception e) {
		// Every exception maps to the same load error message.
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
		// A loader that is not a ThrowableLoader2 reports no exception. For a ThrowableLoader2,
		// the exception returned is the one clearException gives back.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2) loader)
				.clearException() : null;
	}

	/**
	 * With animate true it starts a fade_in animation, and with false it clears any running
	 * animation. A null view is ignored, and the fragment is returned so calls can be chained.
	 */
	private ScheduleAddFragment fadeIn(final View view, final boolean animate) {
		if (view != null)
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
			else
				view.clearAnimation();
		return this;
	}

	private ScheduleAddFragment show(final View view) {
		// setGone(view, false) makes the view visible, and hide passes true to make it gone.
		ViewUtils.setGone(view, false);
		return this;
	}

	private ScheduleAddFragment hide(final View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	public ScheduleAddFragment setListShown(final boolean shown,
			final boolean animate) {
		if (!isUsable())
			return this;

		// When the state is unchanged and the list is shown, only its visibility is re-checked: an
		// empty items list is hidden. On the first load, listShown is false and shown is true, so
		// the progress bar is hidden and the list fades in.
		if (shown == listShown) {
			if (shown) {
				if (items.isEmpty())
					hide(expandableListView);
				else
					show(expandableListView);
			}
		} else {
			listShown = shown;
			if (shown) {
				hide(progressBar).fadeIn(expandableListView, animate).show(
						expandableListView);
			} else {
				hide(expandableListView).fadeIn(progressBar, animate).show(
						progressBar);
			}
		}
		return this;
	}
}
