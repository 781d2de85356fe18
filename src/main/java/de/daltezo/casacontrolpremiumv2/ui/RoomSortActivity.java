/*
 * Shows the rooms of the current smart home in a drag-sortable list and stores the new order when
 * the action-bar button is pressed. onCreate sets the drop listener, starts loader 0 and builds
 * the action bar. The loader asks DataManager for the rooms, and onLoadFinished wraps them in a
 * RoomListAdapter. Each drop then moves an item inside that adapter, so the adapter holds the
 * current order. The button reads that order back, gives each item its position as sort id, stores
 * the rooms and finishes with RESULT_OK.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomSortActivity extends DialogFragmentActivity implements
		LoaderManager.LoaderCallbacks<List<ControlItem>> {
	@Inject
	private DataManager dataManager;

	private RoomListAdapter roomListAdapter;

	private DragSortListView listView;


	/**
	 * Starts as an empty immutable list. It is given to the ThrowableLoader2 constructor, and
	 * loadData returns it unchanged when there is no current smart home.
	 */
	protected List<ControlItem> items = Collections.emptyList();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_sort_view);
		listView = (DragSortListView) findViewById(android.R.id.list);
		// onDrop is the only code that moves items in the adapter, so without it a drag would not
		// change the stored order.
		listView.setDropListener(onDrop);

        // Loader id 0 with no arguments. On a recreation, initLoader reuses an existing loader
        // with this id instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, this);
        
        
        initActionBar();
	}

	public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View customNav = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_view, null);
        TextView textView = (TextView) customNav.findViewById(R.id.textView);
        textView.setText(R.string.room);
        Button button = (Button) customNav.findViewById(R.id.button1);
        button.setVisibility(View.GONE);
        ImageButton button2 = (ImageButton) customNav.findViewById(R.id.imageButton2);
        button2.setVisibility(View.VISIBLE);
        button2.setBackgroundResource(R.drawable.btn_order_reverse_selector);
        button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

                // With zero or one room the order cannot have changed, so the screen closes
                // without storing anything or setting a result.
                int count = roomListAdapter.getCount();
                if (count > 1) {

                    List<ControlItem> controlItems = new ArrayList<ControlItem>();
                    for (int i = 0; i < count ; i++) {
                        ControlItem controlItem = roomListAdapter.getItem(i);
                        // The sort id is the displayed position. For three rows shown as B, C, A,
                        // the sort ids become B=0, C=1, A=2, written onto the same objects the
                        // adapter holds.
                        controlItem.setSortId(i);
                        controlItems.add(controlItem);
                    }
                    // A failed store is shown and keeps the screen open without a result.
                    try {
                        dataManager.storeRooms(controlItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(RoomSortActivity.this, e, R.string.error_store);
                        return;
                    }
                    // RESULT_OK is set only after storeRooms succeeds, so the caller can tell a
                    // stored reorder from a plain close.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
			}
        });
        ImageButton button3 = (ImageButton) customNav.findViewById(R.id.imageButton);
        button3.setVisibility(View.GONE);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customNav, lp);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
	}
	
	private DragSortListView.DropListener onDrop = 
	        new DragSortListView.DropListener() {
	            @Override
	            public void drop(int from, int to) {
                    // Removing the item and then inserting it at the target position gives the
                    // move. For A,B,C and drop(0,2): removing A leaves B,C, and inserting at 2
                    // gives B,C,A.
                    ControlItem item = roomListAdapter.getItem(from);
                    roomListAdapter.remove(item);
                    roomListAdapter.insert(item, to);
	            }
	        };

	@Override
	public Loader<List<ControlItem>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<ControlItem>>(this, items) {

			@Override
			public List<ControlItem> loadData() throws Exception {
                // When no smart home is current, the rooms are not queried and the items field is
                // returned instead.
                SmartHome smartHome = dataManager.getCurrentSmartHome();
                if (smartHome != null) {
                    return dataManager.getRooms(smartHome);
                } else {
                    return items;
                }
			}
		};
	}

	
	@Override
	public void onLoadFinished(Loader<List<ControlItem>> loader,
			List<ControlItem> items) {
        // The adapter is built only from the first result. Later loads keep that adapter and its
        // order, and the newly delivered list is not used.
        if (roomListAdapter == null) {
            roomListAdapter = new RoomListAdapter(items);
        }
		listView.setAdapter(roomListAdapter);
	}

	@Override
	public void onLoaderReset(Loader<List<ControlItem>> loader) {
	}


	/**
	 * ArrayAdapter fills R.id.textView in room_sort_item_row. getView then replaces that text with
	 * the item's name and sets its icon.
	 */
	private class RoomListAdapter extends ArrayAdapter<ControlItem> {

		public RoomListAdapter(List<ControlItem> controlItems) {
			super(RoomSortActivity.this, R.layout.room_sort_item_row,
					R.id.textView, controlItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// A view that differs from convertView was just inflated and has no holder yet. A
			// recycled view keeps the holder it got when it was first created.
			if (v != convertView && v != null) {
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.textView);
				holder.imageView = (ImageView) v.findViewById(R.id.imageView);
				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			ControlItem controlItem = getItem(position);
			holder.nameView.setText(controlItem.getName());

			// The drawable id is looked up from the item's resource name string.
			int id = ShareUtils.getAndroidDrawable(controlItem.getResourceName());
			holder.imageView.setImageResource(id);
			return v;
		}
	}

	/**
	 * Caches a row's name and icon views so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView nameView;
		public ImageView imageView;
	}
	
	
}
