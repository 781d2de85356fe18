package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;

import de.daltezo.casacontrolpremiumv2.R;

/**
 * Activity with a view pager whose pages are shown as action bar tabs. The subclass decides when
 * the pager is set up by calling {@link #configureTabPager()}.
 * 
 * @param <V>
 */
public abstract class TabPagerActivity<V extends PagerAdapter & FragmentProvider>
		extends DialogFragmentActivity implements OnPageChangeListener,
		TabListener {

	/**
	 * View pager
	 */
	protected ViewPager pager;

	/**
	 * Pager adapter, null until {@link #configureTabPager()} runs
	 */
	protected V adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_pager_view);

		pager = (ViewPager) findViewById(R.id.vp_pages);
		pager.setOnPageChangeListener(this);
	}

	/**
	 * Create pager adapter
	 * 
	 * @return pager adapter
	 */
	protected abstract V createAdapter();

	/**
	 * Create the adapter, put it on the pager and add one tab per page
	 */
	protected void configureTabPager() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		adapter = createAdapter();
		pager.setAdapter(adapter);

		for (int i = 0; i < adapter.getCount(); i++) {
			Tab tab = actionBar.newTab();
			tab.setText(adapter.getPageTitle(i));
			// 0 means the page has no icon.
			int icon = getIconImage(i);
			if (icon != 0)
				tab.setIcon(icon);
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
	}

	/**
	 * Get icon of the tab at position
	 * 
	 * @param position
	 * @return drawable resource id, 0 for none
	 */
	protected int getIconImage(int position) {
		return 0;
	}

	/**
	 * Called each time the page at position becomes the current one
	 * 
	 * @param position
	 */
	protected void setCurrentItem(int position) {
		// Intentionally left blank
	}

	/**
	 * Move to the page at position. It also runs when the pager is swiped: selecting the tab moves
	 * the pager, and {@link #onTabSelected(Tab, FragmentTransaction)} calls
	 * {@link #setCurrentItem(int)}. Nothing happens if that tab is already selected.
	 */
	public void onPageSelected(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Intentionally left blank
	}

	public void onPageScrollStateChanged(int state) {
		// Intentionally left blank
	}

	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		pager.setCurrentItem(position);
		setCurrentItem(position);
	}

	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// Intentionally left blank
	}

	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// Intentionally left blank
	}
}
