/*
 * Builds the form for adding or editing one interaction: a condition device plus the action
 * devices it drives. onAttach picks the mode from whether an interaction was passed in. The loader
 * runs initCategories, which sorts the current smart home's devices into stored actions, the
 * condition device and a pool of unused devices, then wraps everything in name, when, then, icon
 * and, for edits, delete groups. onLoadFinished hands these to a new InteractionAddAdapter. The
 * done button validates the adapter's interaction and writes it, its condition and its actions
 * through DataManager.
 */
package de.daltezo.casacontrolpremiumv2.ui.action;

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
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractionAddFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<Category>>, View.OnClickListener {

	@Inject
	private DataManager dataManager;
	private SmartHome smartHome;
	/**
	 * Starts as an immutable empty list so setListShown can call isEmpty before the first load
	 * finishes; onLoadFinished replaces it.
	 */
	protected List<Category> items = Collections.emptyList();
	/**
	 * Pool of devices that are neither a stored action nor the condition device, filled by
	 * initCategories and handed to the adapter as the choices still available.
	 */
	protected List<ControlItem> controlItems = new ArrayList<ControlItem>();
	protected LockableExpandableListView expandableListView;
	private InteractionAddAdapter adapter;
	/**
	 * The interaction being edited, or a fresh one in add mode; the adapter receives this same
	 * object.
	 */
	private Interaction interaction;
	protected boolean listShown;
	protected ProgressBar progressBar;
	/**
	 * True only when an interaction arrived under the interactionItem key at attach time.
	 */
	private boolean edit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.devices_fragment_view, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customNav = LayoutInflater.from(getActivity()).inflate(
				R.layout.custom_action_bar_view, null);
		Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);
		btn_home.setBackgroundResource(R.drawable.btn_back_selector);
		btn_home.setText(R.string.btn_back);
		// Both buttons use this fragment as listener; onClick tells them apart by view id.
		btn_home.setOnClickListener(this);
		TextView textView = (TextView) customNav.findViewById(R.id.textView);
		// onAttach runs before onCreate in the fragment lifecycle, so edit already reflects the
		// mode here.
		if (edit)
			textView.setText(R.string.interaction_edit);
		else
			textView.setText(R.string.interaction_add);

		Button doneButton = (Button) customNav.findViewById(R.id.button1);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setBackgroundResource(R.drawable.btn_ok_selector);
		doneButton.setText(R.string.btn_done);

		doneButton.setOnClickListener(this);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A passed-in interaction switches to edit mode; otherwise a new empty Interaction is
		// created.
		interaction = (Interaction) getSerializableExtra("interactionItem");
		if (interaction != null) {
			edit = true;
		} else {
			interaction = new Interaction();
		}
	}

	public void forceRefresh() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("forceRefresh", true);
		// Hides the list and shows the progress bar before the loader restarts.
		setListShown(false, true);
		refresh(bundle);
	}

	public void refresh() {
		refresh(null);
	}

	private void refresh(final Bundle args) {
		// Restarting loader 0 discards the one created in onActivityCreated, so initCategories
		// runs again.
		if (isUsable())
			getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		expandableListView = (LockableExpandableListView) view
				.findViewById(android.R.id.list);
		expandableListView.setExpanded(true);
		expandableListView.setGroupIndicator(null);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0 if there is one, so a recreated activity
		// does not trigger a second load.
		getLoaderManager().initLoader(0, null, this);
	}

	public void onDestroyView() {
		// Resetting listShown means that after the view is recreated, the next setListShown(true)
		// takes the branch that swaps the progress bar for the list.
		listShown = false;
		progressBar = null;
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

	@Override
	public void onLoadFinished(Loader<List<Category>> loader,
			List<Category> items) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		Exception exception = getException(loader);
		if (exception != null) {
			showError(getErrorMessage(exception));
			showListView();
		} else {
			// The adapter is built from the new categories before this.items is updated;
			// showListView then checks this.items to decide whether the list is visible.
			drawInteractionEditItems(items);
			this.items = items;
			showListView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {

	}

	/**
	 * Also stores the current smart home in smartHome, which save later uses for the mcu id. With
	 * no smart home it returns an empty list, so setListShown hides the list.
	 */
	private ArrayList<Category> initCategories() throws Exception {
		smartHome = dataManager.getCurrentSmartHome();
		ArrayList<Category> categories;
		if (smartHome == null) {
			categories = new ArrayList<Category>();
		} else {
			List<ControlItem> roomItems = dataManager.getRooms(smartHome);
			// Rooms are indexed by id so each device can get its room item attached in the loop
			// below.
			Map<Integer, ControlItem> roomMap = new HashMap<Integer, ControlItem>();
			for (ControlItem roomItem : roomItems) {
				roomMap.put(roomItem.getId(), roomItem);
			}
			ControlItem ifControlItem = null;
			Map<Integer, ControlItem> controlItemHashMap = new HashMap<Integer, ControlItem>();
			// When editing, the stored actions and the condition device of this interaction are
			// loaded by its id. The stored actions are kept only in this map, indexed by db id; the
			// action list gets the matching device copies below.
			if (edit) {
				List<ControlItem> storedItems = dataManager
						.getInteractionControlItems(interaction.getId());
				// The action list is emptied so it is rebuilt from the freshly loaded device
				// objects rather than the stored copies.
				interaction.setControlItems(new ArrayList<ControlItem>());
				ifControlItem = dataManager
						.getIfConditionItemByInteractionId(interaction
								.getId().intValue());
				for (ControlItem item : storedItems) {
					controlItemHashMap.put(item.getDbId(), item);
				}
			}
			// Energy meters are skipped. A device whose db id matches a stored action gets that
			// action's thermostat, preset and on/off values and joins the action list. A device
			// matching the condition device gets the condition's values and becomes the condition.
			// Every other device goes to the pool. Example: stored actions {5}, condition 7,
			// devices 5, 7, 9 gives actions [5], condition 7, pool [9].
			List<ControlItem> deviceItems = new ArrayList<ControlItem>(
					dataManager.getControlItems(smartHome));
			for (ControlItem controlItem : deviceItems) {
				if (controlItem.getCategoryId() != DeviceUtils.CATEGORY_ENERGY_METER) {
					controlItem
							.setRoomItem(roomMap.get(controlItem.getRoomId()));
					if (controlItemHashMap.containsKey(controlItem.getDbId())) {
						ControlItem item = controlItemHashMap.get(controlItem
								.getDbId());
						controlItem.setThermostatValue(item
								.getThermostatValue());
						controlItem.setPresetStatus(item.getPresetStatus());
						controlItem.setOnOffValue(item.isOnOffValue());
						controlItem.setOnOffValue2(item.isOnOffValue2());
						interaction.getControlItems().add(controlItem);
					} else {
						if (ifControlItem == null
								|| ifControlItem.getDbId() != controlItem
										.getDbId()) {
							controlItems.add(controlItem);
						} else {
							controlItem.setThermostatValue(ifControlItem
									.getThermostatValue());
							controlItem.setPresetStatus(ifControlItem
									.getPresetStatus());
							controlItem.setOnOffValue(ifControlItem
									.isOnOffValue());
							controlItem.setOnOffValue2(ifControlItem
									.isOnOffValue2());
							interaction.setControlItem(controlItem);
						}
					}
				}
			}

			categories = new ArrayList<Category>();

			// The name group has a single item carrying the hint and, when editing, the current
			// name.
			Category category = new Category();
			category.setName(getString(R.string.interaction_name));
			List<ControlItem> controlItems = new ArrayList<ControlItem>();
			ControlItem controlItem = new ControlItem();
			if (edit)
				controlItem.setName(interaction.getName());
			controlItem.setHint(getString(R.string.interaction_name_hint));
			controlItems.add(controlItem);
			category.setControlItems(controlItems);
			categories.add(category);

			// The when and then groups both point to this same one-element list holding one blank
			// ControlItem.
			List<ControlItem> tmpItems = new ArrayList<ControlItem>();
			tmpItems.add(new ControlItem());

			Category whenCategory = new Category();
			whenCategory.setName(getString(R.string.interaction_when));
			whenCategory.setControlItems(tmpItems);
			categories.add(whenCategory);

			Category thanCategory = new Category();
			thanCategory.setName(getString(R.string.interaction_than));
			thanCategory.setControlItems(tmpItems);
			categories.add(thanCategory);

			List<ControlItem> iconControlItems = new ArrayList<ControlItem>(0);
			iconControlItems.add(new ControlItem(""));
			Category iconCategory = new Category();
			iconCategory.setName(getString(R.string.select_icon));
			iconCategory.setControlItems(iconControlItems);
			categories.add(iconCategory);

			// The delete group exists only in edit mode, so the list has four groups when adding
			// and five when editing.
			if (edit) {
				Category deleteCategory = new Category();
				deleteCategory.setName(getString(R.string.interaction_delete));
				List<ControlItem> deleteControlItems = new ArrayList<ControlItem>(
						0);
				ControlItem deleteControlItem = new ControlItem(
						getString(R.string.interaction_delete));
				deleteControlItems.add(deleteControlItem);
				deleteCategory.setControlItems(deleteControlItems);
				categories.add(deleteCategory);
			}
		}
		return categories;
	}

	private void drawInteractionEditItems(List<Category> items) {
		// A new adapter is built on every load, using the category list, the device pool and the
		// shared interaction.
		adapter = new InteractionAddAdapter(getActivity(), dataManager,
				expandableListView, items, controlItems, interaction);
		expandableListView.setAdapter(adapter);
	}

	protected void showListView() {
		// Animates the swap only while resumed.
		setListShown(true, isResumed());
	}

	protected int getErrorMessage(Exception exception) {
		return R.string.error_search_load;
	}

	protected void showError(final int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Category>> loader) {
		// Only a ThrowableLoader2 carries an exception; any other loader is reported as having
		// none.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader)
				.clearException() : null;
	}

	private InteractionAddFragment fadeIn(final View view,
			final boolean animate) {
		if (view != null)
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
			else
				view.clearAnimation();

		return this;
	}

	private InteractionAddFragment show(final View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private InteractionAddFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	/**
	 * Does nothing unless isUsable() holds. If the requested state already holds and is shown, it
	 * only hides an empty list or shows a non-empty one. Otherwise it records the new state and
	 * swaps progress bar and list, fading in the one now visible when animate is true. Returns
	 * this so calls can chain.
	 */
	public InteractionAddFragment setListShown(boolean shown, boolean animate) {
		if (isUsable())
			if (shown == listShown) {
				if (shown)
					if (items.isEmpty())
						hide(expandableListView);
					else
						show(expandableListView);

			} else {
				listShown = shown;
				if (shown)
					hide(progressBar).fadeIn(expandableListView, animate).show(
							expandableListView);
				else
					hide(expandableListView).fadeIn(progressBar, animate).show(
							progressBar);
			}

		return this;
	}

	private void save() {
		// Nothing to save until the loader has drawn the form.
		if (adapter == null)
			return;
		// The form's current values come from the adapter's interaction.
		Interaction interactionItem = adapter.getInteractionItem();
		// Checks run in order: name, then condition device, then at least one action. The first
		// one that fails shows a toast and nothing is stored.
		if (TextUtils.isEmpty(interactionItem.getName())) {
			ToastUtils.show(getActivity(), R.string.pls_enter_interaction_name);
		} else if (interactionItem.getControlItem() == null) {
			ToastUtils.show(getActivity(), "Please set condition device!");
		} else if (interactionItem.getControlItems().isEmpty()) {
			ToastUtils.show(getActivity(), "Please add action items!");
		} else {
			try {
				interactionItem.setMcuId(smartHome.getId());
				// The returned id links the condition and action rows to the interaction.
				long interactionId = dataManager
						.storeInteractionItem(interactionItem);

				// Old condition and action rows for this id are removed first, so saving an edit
				// replaces them instead of adding to them.
				dataManager.removeIfConditionByInteractionId(interactionId);
				dataManager
						.removeInteractionSubItemsByInteractionId(interactionId);

				interactionItem.getControlItem()
						.setSceneId((int) interactionId);
				dataManager.storeInteractionIfConditionItem(interactionItem
						.getControlItem());
				for (ControlItem controlItem : interaction.getControlItems()) {
					controlItem.setSceneId((int) interactionId);
				}
				dataManager.storeInteractionControlItems(interaction
						.getControlItems());
				// The caller receives RESULT_OK and this screen closes. If any store call throws,
				// the stack trace is printed and the screen stays open.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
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
