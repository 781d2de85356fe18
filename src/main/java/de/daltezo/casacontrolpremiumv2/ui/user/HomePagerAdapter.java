/*
 * Supplies the six home screen pages, creating a new fragment per position and keeping the latest
 * instance of each so HomeActivity can refresh them. Tags of instantiated fragments are collected
 * so clearAdapter can remove them all in one transaction. getItemPosition always reports
 * unchanged, so existing pages keep their positions when the data set changes. Titles come from
 * string resources, and position 2 gets an empty title.
 */
package de.daltezo.casacontrolpremiumv2.ui.user;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ui.DeviceListFragment;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.ui.FragmentPagerAdapter;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.RoomListFragment;
import de.daltezo.casacontrolpremiumv2.ui.action.InteractionFragment;
import de.daltezo.casacontrolpremiumv2.ui.scene.SceneFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Set the Fragment to the corresponding Activity
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

	private final Resources resources;

	private final FragmentManager fragmentManager;

	/**
	 * Tags of the fragments handed out by instantiateItem; being a set, a page instantiated again
	 * adds no duplicate.
	 */
	private final Set<String> tags = new HashSet<String>();

	private InteractionFragment interactionFragment;
	private SettingsFragment settingsFragment;
	private DeviceListFragment deviceListFragment;
	private HomeFragment homeFragment;
	private SceneFragment sceneFragment;
	private RoomListFragment roomListFragment;

	public HomePagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
		fragmentManager = activity.getSupportFragmentManager();
		resources = activity.getResources();

	}

	/**
	 * Each call creates a new fragment and overwrites the stored reference, so the getters return
	 * the latest instance, or null before creation. A position outside 0 to 5 returns null.
	 */
	@Override
	public Fragment getItem(int position) {
		DialogFragment fragment = null;
		switch (position) {
		case 0:
			fragment = deviceListFragment = new DeviceListFragment();
			break;
		case 1:
			fragment = roomListFragment = new RoomListFragment();
			break;
		case 2:
			fragment = homeFragment = new HomeFragment();
			break;
		case 3:
			fragment = sceneFragment = new SceneFragment();
			break;
		case 4:
			fragment = settingsFragment = new SettingsFragment();
			break;
		case 5:
			fragment = interactionFragment = new InteractionFragment();
			break;

		}
		return fragment;
	}

	/**
	 * Clear tabs
	 * 
	 * @return this adapter
	 */
	public HomePagerAdapter clearAdapter() {
		// An empty set opens no transaction. Tags whose fragment is no longer found are skipped,
		// and the set is cleared after commit, so a second call does nothing.
		if (!tags.isEmpty()) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			for (String tag : tags) {
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment != null)
					transaction.remove(fragment);
			}
			transaction.commit();
			tags.clear();
		}

		return this;

	}

	/**
	 * Every page keeps its position, so existing fragments are reused.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The tag of whatever fragment the superclass returns is recorded for clearAdapter.
		Object fragment = super.instantiateItem(container, position);
		if (fragment instanceof Fragment) {
			tags.add(((Fragment) fragment).getTag());

		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the six cases in getItem, getPageTitle and the position switches in
		// HomeActivity.
		return 6;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return resources.getString(R.string.device);
		case 1:
			return resources.getString(R.string.room);
		case 2:
			return "";
		case 3:
			return resources.getString(R.string.scenes);
		case 4:
			return resources.getString(R.string.settings);
		case 5:
			return resources.getString(R.string.interactions);
		}
		// Positions outside 0 to 5 have no title.
		return null;

	}

	/**
	 * @return the homeFragment
	 */
	public HomeFragment getHomeFragment() {
		
		return homeFragment;
	}

	/**
	 * @return the deviceListFragment
	 */
	public DeviceListFragment getDeviceListFragment() {
		return deviceListFragment;
	}
   
	/**
	 * @return the roomListFragment
	 */
	public RoomListFragment getRoomListFragment() {
		return roomListFragment;
	}
	
	/**
	 * @return the sceneFragment
	 */
	public SceneFragment getSceneFragment() {
		return sceneFragment;
	}

	

	/**
	 * @return the interactionFragment
	 */
	public InteractionFragment getInteractionFragment() {
		return interactionFragment;
	}

	/**
	 * @return the settingsFragment
	 */
	public SettingsFragment getSettingsFragment() {
		return settingsFragment;
	}
}
