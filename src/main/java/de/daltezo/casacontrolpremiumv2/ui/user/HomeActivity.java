/*
 * Main tabbed screen with the six pages of HomePagerAdapter, opening on the home page at position
 * 2. onCreate sets the background, registers with EventBus (undone in onDestroy), builds the tab
 * pager once, and starts GCM registration when no registration id is stored. Selecting a page
 * refreshes that page's fragment and resets its action bar, and an EventBus Integer of 1000
 * refreshes whichever fragment is selected. Exiting needs a second back key press while isExit is
 * set; a delayed runnable clears it after 3 seconds.
 */
package de.daltezo.casacontrolpremiumv2.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gcm.GCMRegistrar;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ui.DeviceListFragment;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.RoomListFragment;
import de.daltezo.casacontrolpremiumv2.ui.TabPagerActivity;
import de.daltezo.casacontrolpremiumv2.ui.action.InteractionFragment;
import de.daltezo.casacontrolpremiumv2.ui.scene.SceneFragment;
import de.daltezo.casacontrolpremiumv2.util.ImageUtils;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

/**
 * Define Bar View Layout
 *
 */
public class HomeActivity extends TabPagerActivity<HomePagerAdapter> {

	/**
	 * True for 3 seconds after a first back press; runnable resets it.
	 */
	private boolean isExit = false;
	private Runnable runnable = new Runnable() {

		public void run() {
			isExit = false;
		}
	};
	private Handler handler;
	{
		// Created in an instance initializer, so the Handler binds to the looper of the thread
		// that constructs the activity.
		handler = new Handler();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The background is set before super.onCreate runs.
		ImageUtils.setBackGround(this);
		super.onCreate(savedInstanceState);
		
		// Must stay paired with the unregister in onDestroy; events arrive in onEventMainThread.
		EventBus.getDefault().register(this);

		setOrg();
		
		// Once an id is saved in preferences, later launches skip registration entirely.
		if(TextUtils.isEmpty(PreferenceUtils.getGcmRegId()))
		registerToGCM();
		onPageSelected(2);
		setCurrentItem(2);

	}
	
	private void registerToGCM(){
		// Make sure the manifest was properly set
		GCMRegistrar.checkManifest(this);

		// An empty id means the device is not yet registered with GCM, so registration is started;
		// otherwise the id is stored in preferences unless the server already knows the device.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// Skips registration.
				Log.d("CASAControl", "Device is already registered on server.");
			} else {
				Log.d("CASAControl", "registering device");
				
				PreferenceUtils.saveGcmRegId(regId);
			}
		}
   }
	
	
	private void configureActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	private void setOrg() {
		configureActionBar();
		// The pager is configured only when no adapter exists, so repeated calls build it once.
		if (adapter == null)
			configureTabPager();
	}

	@Override
	protected HomePagerAdapter createAdapter() {
		return new HomePagerAdapter(this);
	}
	

	@Override
	protected void setCurrentItem(int which) {
		// Positions 0 to 5 match HomePagerAdapter.getItem. Fragments not created yet are skipped,
		// and any other position is ignored.
		if (adapter==null)
			return;
		switch(which){
		case 0:
			if(adapter.getDeviceListFragment()!=null){
				adapter.getDeviceListFragment().refresh();
				adapter.getDeviceListFragment().initActionBar();
			}
				
			break;
		case 1:
			if(adapter.getRoomListFragment()!=null){
				adapter.getRoomListFragment().refresh();
				adapter.getRoomListFragment().initActionBar();
			}
			break;
		case 2:
			if(adapter.getHomeFragment()!=null){
				adapter.getHomeFragment().refresh();
				adapter.getHomeFragment().initActionBar();
			}
			break;
		case 3:
			if(adapter.getSceneFragment()!=null){
				adapter.getSceneFragment().refresh();
				adapter.getSceneFragment().initActionBar();
			}
			break;
		case 4:
			if(adapter.getSettingsFragment()!=null){
				adapter.getSettingsFragment().refresh();
				adapter.getSettingsFragment().initActionBar();
			}
			break;
		case 5:
			if(adapter.getInteractionFragment()!=null){
				adapter.getInteractionFragment().refresh();
				adapter.getInteractionFragment().initActionBar();
			}
			break;
		}
	}

	

	@Override
	protected int getIconImage(int position) {
		switch (position) {
		case 0:
			return R.drawable.icon_lampe;
		case 1:
			return R.drawable.icon_room;
		case 2:
			return R.drawable.ic_launcher;
		case 3:
			return R.drawable.ic_scenarien;
		case 4:
			return R.drawable.menu_icon_settings;
		case 5:
			return R.drawable.icon_slider;
		}

		// Positions outside 0 to 5 fall back to the superclass icon.
		return super.getIconImage(position);
	}

	  /**
     * A second back press within 3000ms exits the program
     */
    @Override
    public void onBackPressed() {
        // This override never calls super, so it only shows the hint and arms the flag for 3
        // seconds.
        Toast.makeText(this, R.string.for_exit, Toast.LENGTH_SHORT).show();
        isExit = true;
        handler.postDelayed(runnable, 3000);
    }
    
    
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // With isExit set, the superclass onBackPressed runs, bypassing this class's override;
            // otherwise the hint is shown and the flag armed. Every key returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	if (isExit) {
            		super.onBackPressed();
            	} else {
                    Toast.makeText(this, R.string.for_exit, Toast.LENGTH_SHORT).show();
                    isExit = true;
                    
                    handler.postDelayed(runnable, 3000);
				}
			}
        	return false;
        }

	public HomePagerAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Values other than 1000 are ignored. A selected settings page matches no branch and is not
	 * refreshed.
	 */
	public void onEventMainThread(Integer action){
		// 1000 requests a refresh of the selected page
		if(action == 1000){
			// The selected fragment is matched by type, and the adapter's stored instance of that
			// type is refreshed.
			SherlockFragment fragment = adapter.getSelected();
			if(fragment instanceof DeviceListFragment){
				adapter.getDeviceListFragment().refresh();
			}else if(fragment instanceof RoomListFragment){
				adapter.getRoomListFragment().refresh();
			}else if (fragment instanceof HomeFragment) {
				adapter.getHomeFragment().refresh();
			}else if (fragment instanceof SceneFragment) {
				adapter.getSceneFragment().refresh();
			}else if (fragment instanceof InteractionFragment) {
				adapter.getInteractionFragment().refresh();
			}
			
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy so no events reach a destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
}
