/*
 * Lets the user mark control items of the current smart home as favourites and saves that choice.
 * A loader puts the stored favourites into controlItemMap and hands the home's control items to
 * the list. Row clicks and check box clicks record each toggled item in that same map, keyed by
 * id. Rows read their check state from the map first, and the done button writes every map entry
 * back through DataManager. The map is passed to the next instance across configuration changes,
 * so toggles last until done is pressed.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseDeviceActivity extends DialogFragmentActivity implements
		LoaderManager.LoaderCallbacks<List<ControlItem>> {

	protected List<ControlItem> items = Collections.emptyList();
	@Inject
	private DataManager dataManager;
	private DeviceListAdapter deviceListAdapter;
	private ListView listView;
	private ArrayList<ControlItem> deviceItems;
	/**
	 * Maps an item id to the item whose favourite flag will be saved. It holds the loaded
	 * favourites plus every item the user toggled, and a later toggle of the same id replaces the
	 * earlier entry.
	 */
	protected Map<Integer, ControlItem> controlItemMap = new HashMap<Integer, ControlItem>();


	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_device_view);
		listView = (ListView) findViewById(android.R.id.list);

		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View item, int position, long id) {

		          // The row's tag, set in getView, is the ViewHolder that gives access to its
		          // check box.
		          ControlItem deviceItem = deviceListAdapter.getItem(position);

		          ViewHolder viewHolder = (ViewHolder) item.getTag();
		          // Toggles what the row shows: a stored favourite's own item is not marked as one.
		          deviceItem.setFavorite(!viewHolder.checkBox.isChecked());
		          // Keeps the box in step with the new flag. For example, an unchecked row becomes
		          // checked and its item's favourite flag becomes true.
		          viewHolder.checkBox.setChecked(deviceItem.isFavorite());

		          controlItemMap.put(deviceItem.getId(), deviceItem);

		        }
		      });

		// A recreated activity takes over the map of the one before, which the retained loader has
		// seeded and which holds the toggles made so far.
		if (getLastCustomNonConfigurationInstance() != null)
			controlItemMap = (Map<Integer, ControlItem>) getLastCustomNonConfigurationInstance();
		// Uses loader id 0. After recreation the existing loader reconnects, and its last result
		// is delivered again instead of being loaded anew.
		getSupportLoaderManager().initLoader(0, null, this);
		initActionBar();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return controlItemMap;
	}

	public void initActionBar(){
		final ActionBar actionBar = getSupportActionBar();

		// load the custom action bar view and show it.
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.custom_action_bar_view, null);
		TextView textView = (TextView) customNav.findViewById(R.id.textView);
		textView.setText(R.string.favorite);

		Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);
		btn_home.setBackgroundResource(R.drawable.btn_back_selector);
		btn_home.setText(R.string.btn_back);
		btn_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btEdit = (ImageButton) customNav.findViewById(R.id.imageButton2);
		btEdit.setVisibility(View.GONE);

		Button button1 = (Button) customNav.findViewById(R.id.button1);
		button1.setVisibility(View.VISIBLE);
		button1.setBackgroundResource(R.drawable.btn_ok_selector);
		button1.setText(R.string.btn_done);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


		          // Each map entry is written: favourite true is stored and false is removed by
		          // id. Items never toggled and not already stored are not written.
		          List<ControlItem> controlItems = new ArrayList<ControlItem>(controlItemMap.values());
			    	try {

			          for (ControlItem controlItem: controlItems) {


			            if (controlItem.isFavorite()) {
			              dataManager.storeFavoriteItem(controlItem);
			            } else {
			            	dataManager.removeFavoriteById(controlItem.getId());
			            }
			          }

			        } catch (Exception e) {
			          e.printStackTrace();
			        }
			        setResult(Activity.RESULT_OK);
			        finish();
			}
		});

		ImageButton imageButton = (ImageButton) customNav
				.findViewById(R.id.imageButton);
		imageButton.setVisibility(View.GONE);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public Loader<List<ControlItem>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<ControlItem>>(this, items) {

			@Override
			public List<ControlItem> loadData() throws Exception {

				SmartHome smartHome = dataManager.getCurrentSmartHome();
				// Without a current smart home the list stays empty and the map is not seeded with
				// favourites.
				if (smartHome == null) {
					return Collections.emptyList();
				}

				// remember the stored favorites so the check boxes show their state
				List<ControlItem> result = dataManager.getFavoriteItems();
				for (ControlItem controlItem: result) {
					controlItemMap.put(controlItem.getId(), controlItem);
				}

				// Favourites are read before the items. The map therefore also keeps stored
				// favourites whose ids are not in this home's list, and the done button writes
				// them again.
				return dataManager.getControlItems(smartHome);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<ControlItem>> arg0,
			List<ControlItem> controlItems) {

		this.items = controlItems;

		// The adapter is built only from the first result. Later results replace items, but the
		// list keeps showing that first copy.
		if (deviceListAdapter == null) {
			deviceItems = new ArrayList<ControlItem>();

			for (ControlItem controlItem : controlItems) {
					deviceItems.add(controlItem);
			}

			deviceListAdapter = new DeviceListAdapter(deviceItems);
		}

		listView.setAdapter(deviceListAdapter);
	}

	@Override
	public void onLoaderReset(Loader<List<ControlItem>> arg0) {

	}

	private class DeviceListAdapter extends ArrayAdapter<ControlItem> {

		public DeviceListAdapter(List<ControlItem> deviceItems) {
			super(ChooseDeviceActivity.this, R.layout.choose_device_item_row,
					R.id.textView, deviceItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// super.getView either inflates choose_device_item_row or reuses convertView. Only a
			// fresh view, one that differs from convertView, gets a holder and a check box
			// listener; reused rows keep the ones they already have.
			View v = super.getView(position, convertView, parent);

			if (v != convertView && v != null) {
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.textView);
				holder.imageView = (ImageView) v.findViewById(R.id.imageView);
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);

	            holder.checkBox.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                  // By the time onClick runs, the box has already toggled itself, so its
	                  // checked state is the new flag.
	                  CheckBox cb = (CheckBox) v;

	                  // The item is taken from the tag rather than captured when the listener was
	                  // made, because the row may since have been reused for another position.
	                  ControlItem controlItem = (ControlItem) cb.getTag();

	                  controlItem.setFavorite(cb.isChecked());

	                  controlItemMap.put(controlItem.getId(), controlItem);
	                }
	              });

				v.setTag(holder);

			}

			ViewHolder holder = (ViewHolder) v.getTag();

			ControlItem deviceItem = getItem(position);
			holder.nameView.setText(deviceItem.getName());

			int id = ShareUtils.getAndroidDrawable(deviceItem.getResourceName());
			holder.imageView.setImageResource(id);

			// Rebinding the tag on every call is what lets the single listener act on the row's
			// current item.
			holder.checkBox.setTag(deviceItem);

		      // The map entry wins over the item's own flag. A toggle made earlier, or carried
		      // over from the previous instance, therefore still shows even when it is held by
		      // another ControlItem object with the same id.
		      if (controlItemMap.containsKey(deviceItem.getId())) {
		          holder.checkBox.setChecked( controlItemMap.get(deviceItem.getId()).isFavorite());
		        } else {
		          holder.checkBox.setChecked(deviceItem.isFavorite());
		        }

			return v;
		}

	}

	private static class ViewHolder {

		public TextView nameView;

		public ImageView imageView;

		public CheckBox checkBox;
	}
}
