/*
 * Builds the form for creating or editing a scene and writes the result to storage. onAttach picks
 * the mode: a Scene passed as the "sceneItem" extra means edit, otherwise a fresh Scene is used,
 * and onCreate titles the custom action bar from that flag. Loader 0 calls initCategories to build
 * the form's sections from DataManager, and onLoadFinished hands them to a SceneAddAdapter bound
 * to the expandable list. The Done button runs save, which reads the name and chosen devices back
 * from that adapter, so it does nothing until a load has finished.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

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
import de.daltezo.casacontrolpremiumv2.domain.ControlItemType;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SceneAddFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>, View.OnClickListener {
	@Inject
	DataManager dataManager;
	
	protected LockableExpandableListView expandableListView;
	protected ProgressBar progressBar;

	/**
	 * Whether the list, not the progress bar, is the visible view; setListShown compares against
	 * it to skip repeated switches.
	 */
	protected boolean listShown;

	/**
	 * Last successfully loaded sections; starts as the empty list so setListShown can call isEmpty
	 * before any load.
	 */
	protected List<Category> items = Collections.emptyList();
	
	/**
	 * The scene being edited or built, set in onAttach and passed to each new adapter.
	 */
	private Scene scene;
	/**
	 * Written by initCategories during a load and read by save to set the scene's mcu id.
	 */
	private SmartHome smartHome;
	
	/**
	 * Created on each successful load and null until then, which save checks before reading it.
	 */
	private SceneAddAdapter adapter;
	
	/**
	 * True only when onAttach found a scene in the extras; it picks the title, preloads the
	 * scene's sub items, prefills the name and adds the delete section.
	 */
	private boolean edit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.devices_fragment_view, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view, null);
		
		Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);
		btn_home.setBackgroundResource(R.drawable.btn_back_selector);
		btn_home.setText(R.string.btn_back);
		btn_home.setOnClickListener(this);

		TextView textView = (TextView)customNav.findViewById(R.id.textView);
		// onAttach runs before onCreate in the fragment lifecycle, so edit is already settled when
		// the title is chosen here.
		if(edit) {
			textView.setText(R.string.scene_edit);
		} else {
			textView.setText(R.string.scene_add);
		}
		
		Button doneButton = (Button) customNav.findViewById(R.id.button1);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setBackgroundResource(R.drawable.btn_ok_selector);
		doneButton.setText(R.string.btn_done);
		// Both buttons share this fragment as listener; onClick tells them apart by view id.
		doneButton.setOnClickListener(this);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		scene = (Scene) getSerializableExtra("sceneItem");
		// A missing extra leaves scene null, so the fragment starts in add mode with a new Scene.
		if(scene != null) {
			edit = true;
		} else {
			scene = new Scene();
		}
	}
	
	/**
	 * Switches to the progress bar first, then restarts loader 0 with a forceRefresh flag in its
	 * args.
	 */
	public void forceRefresh() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("forceRefresh", true);
		setListShown(false, true);
		refresh(bundle);
	}

	public void refresh() {
		refresh(null);
	}

	/**
	 * Loader id 0 is the only one used; restartLoader discards the current load and starts a new
	 * one through onCreateLoader. Nothing happens while isUsable() is false.
	 */
	private void refresh(Bundle args) {
		if (isUsable())
			getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		expandableListView = (LockableExpandableListView) view.findViewById(android.R.id.list);
		expandableListView.setExpanded(true);
		expandableListView.setGroupIndicator(null);
			
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initLoader reuses an existing loader 0, such as one kept across a configuration change,
		// instead of starting a new load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		// Reset so that on a recreated view the first setListShown(true) takes the switching path
		// instead of the unchanged-state path.
		listShown = false;
		progressBar = null;

		super.onDestroyView();
	}


	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Category>>(getActivity(), items) {

			@Override
			public List<Category> loadData() throws Exception {
				// Whatever initCategories throws is left to ThrowableLoader2; onLoadFinished asks
				// for it through getException.
				return initCategories();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader, List<Category> items) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		Exception exception = getException(loader);
		if (exception != null) {
			// On error the form is not redrawn and the previous adapter stays, but the list still
			// replaces the progress bar.
			showError(getErrorMessage(exception));
			showListView();
		} else {
			// The adapter is drawn before items is updated, and items is set before showListView,
			// so setListShown decides visibility from the new sections.
			drawSceneEditItems(items);
			this.items = items;
			showListView();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {
	}

	/**
	 * Returns the sections in display order: scene name, devices to add, icon choice, and in edit
	 * mode a delete entry. With no current smart home it returns an empty list, so the form gets
	 * no sections.
	 */
	private ArrayList<Category> initCategories() throws Exception {
		smartHome = dataManager.getCurrentSmartHome();
		if(smartHome == null) {
			return new ArrayList<Category>();
		}				
		
		Map<Integer, ControlItem> existingControlItemMap = new HashMap<Integer, ControlItem>();
		// In edit mode the scene's stored sub items are fetched and indexed by dbId, the key the
		// grouping loop matches devices on.
		if(edit) {
			List<ControlItem> sceneControlItems = dataManager.getSceneControlItems(scene.getId());
			scene.setControlItems(sceneControlItems);
			for (ControlItem controlItem : scene.getControlItems()) {
				existingControlItemMap.put(controlItem.getDbId(), controlItem);
			}
		}
		
		// Rooms are indexed by id so each device can be linked to its room via its room id; an
		// unknown room id links null.
		List<ControlItem> roomItems = dataManager.getRooms(smartHome);
		Map<Integer, ControlItem> roomMap = new HashMap<Integer, ControlItem>();
		for (ControlItem controlItem : roomItems) {
			roomMap.put(controlItem.getId(), controlItem);
		}
		
		List<ControlItem> deviceItems = new ArrayList<ControlItem>(dataManager.getControlItems(smartHome));
		Map<Integer, List<ControlItem>> controlListMap = new HashMap<Integer, List<ControlItem>>();
		List<ControlItem> controlItemList = null;
		for (ControlItem controlItem : deviceItems) {
			// Energy meters and sensors are never offered for a scene.
			if(controlItem.getCategoryId() == DeviceUtils.CATEGORY_ENERGY_METER || controlItem.getCategoryId() == DeviceUtils.CATEGORY_SENSOR) {
				continue;
			}
			
			controlItem.setControlItemType(ControlItemType.DEVICE_ITEM);
			controlItem.setRoomItem(roomMap.get(controlItem.getRoomId()));
				
			// Devices with a negative id still get their type and room set but are left out of
			// every group.
			if(controlItem.getId() < 0) {
				continue;
			}
			
			// Groups devices by category id; devices a, b, c in categories 2, 5, 2 give {2: [a,
			// c], 5: [b]}.
			if(controlListMap.containsKey(controlItem.getCategoryId())) {
				controlItemList = controlListMap.get(controlItem.getCategoryId());
				controlItemList.add(controlItem);
				controlListMap.put(controlItem.getCategoryId(), controlItemList);
			} else {
				controlItemList = new ArrayList<ControlItem>();
				controlItemList.add(controlItem);				
				controlListMap.put(controlItem.getCategoryId(), controlItemList);
			}
		}
		
		List<ControlItem> groupedDevices = new ArrayList<ControlItem>();
		// Group order follows HashMap iteration, which HashMap does not specify, so it need not
		// follow category ids.
		Iterator<Integer> itr_key = controlListMap.keySet().iterator();
		Integer categoryId = null;
		while (itr_key.hasNext()) {
			categoryId = itr_key.next();
			List<ControlItem> itemList = controlListMap.get(categoryId);
			List<ControlItem> existingItemList = new ArrayList<ControlItem>();
			
			// Items already in the scene take over its stored values and move to the existing list
			Iterator<ControlItem> itr = itemList.iterator();
			ControlItem controlItem = null;
			ControlItem existingControlItem = null;
			while (itr.hasNext()) {
				controlItem = itr.next();
				existingControlItem = existingControlItemMap.get(controlItem.getDbId());
				if(existingControlItem != null) {
					controlItem.setOnOffValue(existingControlItem.isOnOffValue());
					controlItem.setOnOffValue2(existingControlItem.isOnOffValue2());
					controlItem.setThermostatValue(existingControlItem.getThermostatValue());
					controlItem.setPresetStatus(existingControlItem.getPresetStatus());
					existingItemList.add(controlItem);
					// Removing through the iterator avoids the ConcurrentModificationException
					// that itemList.remove would cause here; a category with dbIds 10, 11, 12 and
					// 11 in the scene ends with itemList [10, 12] and existingItemList [11].
					itr.remove();
				}
			}
			
			// Each group header is the ControlItem that DeviceUtils returns for the category,
			// carrying both the devices still available and those already in the scene.
			ControlItem groupItem = DeviceUtils.getCategoryById(categoryId);
			groupItem.setControlItems(itemList);
			groupItem.setExistingControlItems(existingItemList);
			
			groupedDevices.add(groupItem);
		}
		
		ArrayList<Category> categories = new ArrayList<Category>();
		
		// Scene Name
		Category sceneCategory = new Category();
		sceneCategory.setName(getActivity().getString(R.string.scene_name));
		List<ControlItem> sceneItems = new ArrayList<ControlItem>();
					
		// The single name row carries the scene's name only in edit mode; its hint is set in both
		// modes.
		ControlItem sceneControlItem = new ControlItem();
		if(edit) {
			sceneControlItem.setName(scene.getName());
		}
		sceneControlItem.setHint(getActivity().getString(R.string.scene));
		
		sceneItems.add(sceneControlItem);
		sceneCategory.setControlItems(sceneItems);
		
		categories.add(sceneCategory);
		
		// Add Device
		Category deviceCategory = new Category();
		deviceCategory.setName(getActivity().getString(R.string.add_device));
		deviceCategory.setControlItems(groupedDevices);
		
		categories.add(deviceCategory);
		
		// select Icon
		Category iconCategory = new Category();
		iconCategory.setName(getActivity().getString(R.string.select_icon));
		List<ControlItem> iconItems = new ArrayList<ControlItem>(0);
		// The icon section holds exactly one row.
		iconItems.add(new ControlItem(""));
		iconCategory.setControlItems(iconItems);
		
		categories.add(iconCategory);
		
		if(edit) {
			// Delete
			Category deleteCategory = new Category();
			deleteCategory.setName(getString(R.string.delete_scene));
			List<ControlItem> deleteItems = new ArrayList<ControlItem>(0);
			deleteItems.add(new ControlItem(getString(R.string.delete_scene)));
			deleteCategory.setControlItems(deleteItems);
			
			categories.add(deleteCategory);
		}
		
		return categories;
	}
	
	private void drawSceneEditItems(List<Category> roomItems) {
		// A new adapter replaces the old one on every successful load and is handed the scene
		// object from onAttach; save later reads the scene back through getSceneItem.
		adapter = new SceneAddAdapter(getActivity(), dataManager, expandableListView, roomItems);
		adapter.setSceneItem(scene);
		expandableListView.setAdapter(adapter);
	}
	
	protected void showListView() {
		setListShown(true, isResumed());
	}

	/**
	 * Every load failure maps to the same message, whatever the exception.
	 */
	protected int getErrorMessage(Exception exception) {
		return R.string.error_search_load;
	}

	protected void showError(int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Category>> loader) {
		// Returns null for any loader that is not a ThrowableLoader2.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader).clearException() : null;
	}

	/**
	 * fadeIn, show and hide each return this so setListShown can chain them in one statement.
	 */
	private SceneAddFragment fadeIn(View view, boolean animate) {
		if (view != null) {
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			else
				view.clearAnimation();
		}
		return this;
	}

	private SceneAddFragment show(View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private SceneAddFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	/**
	 * When shown equals listShown only the list is refreshed: an already shown list is hidden if
	 * items is empty and shown otherwise. On a real change the old view is hidden first, then the
	 * new one fades in when animate is true or has any running animation cleared, and is made
	 * visible.
	 */
	public SceneAddFragment setListShown(boolean shown, boolean animate) {
		if (!isUsable())
			return this;

		if (shown == listShown) {
			if (shown) {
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
		// The name and the chosen devices come from the adapter, not from this fragment's fields.
		Scene sceneItem = adapter.getSceneItem();
		List<ControlItem> subItems = adapter.getControlItems();
		// An empty name or no chosen devices shows a toast and stores nothing.
		if(TextUtils.isEmpty(sceneItem.getName())) {
			ToastUtils.show(getActivity(), R.string.pls_enter_scene_name);
			return;
		}
		
		if(subItems.isEmpty()) {
			ToastUtils.show(getActivity(), "Please add control items!!");
			return;
		}
		
		try {
			sceneItem.setMcuId(smartHome.getId());
			// The scene row is stored first because its returned id is needed by the sub items.
			long sceneId = dataManager.storeSceneItem(sceneItem);
			// Deleting the scene's earlier sub items before storing means an edited scene's
			// devices are replaced rather than added to.
			dataManager.removeSceneSubItemsBySceneId(sceneId);
			for (ControlItem controlItem : subItems) {
				// The long id is narrowed to int for the sub items' scene id; a value beyond int
				// range would wrap.
				controlItem.setSceneId(Long.valueOf(sceneId).intValue());
			}
			dataManager.storeSceneControlItems(subItems);
			
			// RESULT_OK reports success to the activity that started this form, then the form
			// closes.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			
		} catch (Exception e) {
			// On failure the stack trace is printed and the activity is neither given a result nor
			// finished.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			save();
			break;
		case R.id.btn_home:
			// Back goes through the activity's own back handling and leaves without saving.
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}
}
