package de.daltezo.casacontrolpremiumv2.ui;

import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Pager adapter that provides the fragment of the page currently shown
 */
public abstract class FragmentPagerAdapter extends
		android.support.v4.app.FragmentPagerAdapter implements FragmentProvider {

	private SherlockFragment selected;

	/**
	 * @param activity
	 */
	public FragmentPagerAdapter(final SherlockFragmentActivity activity) {
		super(activity.getSupportFragmentManager());
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position,
			final Object object) {
		// Set before super, which makes the page's menu visible: the pages then read
		// getSelected() to decide whether to set up the action bar.
		selected = object instanceof SherlockFragment ? (SherlockFragment) object
				: null;
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public SherlockFragment getSelected() {
		return selected;
	}
}
