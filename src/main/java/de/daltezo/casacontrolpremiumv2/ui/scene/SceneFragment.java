/*
 * Lists the current smart home's scenes in an expandable list and opens the scene form to add one.
 * Loader 0 reads the current smart home and its scenes from DataManager, and onLoadFinished binds
 * them to a SceneFragmentAdapter. initActionBar installs this page's action bar with an add button
 * only while HomeActivity's adapter has this fragment selected, and it is re-run from onCreate,
 * onResume and setMenuVisibility. onResume also restarts the loader, so the list reloads each time
 * the fragment resumes, for instance after the add form finishes.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.Collections;
import java.util.List;

public class SceneFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Scene>> {
	@Inject
	private DataManager dataManager;
	
	protected LockableExpandableListView sceneGridView;
	protected ProgressBar progressBar;

	/**
	 * Whether the list, not the progress bar, is the visible view; setListShown compares against
	 * it.
	 */
	protected boolean listShown;

	/**
	 * Last successfully loaded scenes; starts as the empty list so setListShown can call isEmpty
	 * before any load.
	 */
	protected List<Scene> items = Collections.emptyList();
	
	/**
	 * Written by each load and read by the add button and the adapter; until a load finds a
	 * current smart home it is null, and the add button shows a toast instead of opening the form.
	 */
	private SmartHome smartHome;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.devices_fragment_view, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		initActionBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes scenes stored by SceneAddActivity appear once it
		// finishes.
		refresh();
		initActionBar();
	}
	
	public void initActionBar() {
		// Only set up the action bar while this fragment is the selected page
		HomeActivity homeActivity = (HomeActivity)getSherlockActivity();
		if(homeActivity == null || !(homeActivity.getAdapter().getSelected() instanceof SceneFragment) ) {
			return;
		}
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view, null);
		TextView textView = (TextView)customNav.findViewById(R.id.textView);
		textView.setText(getActivity().getString(R.string.scenes));
		
		Button button = (Button)customNav.findViewById(R.id.button1);
		// The same action bar layout also serves SceneAddFragment, so its text button and edit
		// button are hidden here and only the plus button is visible.
		button.setVisibility(View.GONE);
		ImageButton btEdit = (ImageButton)customNav.findViewById(R.id.imageButton2);
		btEdit.setVisibility(View.GONE);
		ImageButton addButton = (ImageButton)customNav.findViewById(R.id.imageButton);
		addButton.setVisibility(View.VISIBLE);
		addButton.setBackgroundResource(R.drawable.btn_plus_selector);
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(smartHome == null) {
					ToastUtils.show(getSherlockActivity(), R.string.please_add_base_station);
					return;
				}

				// Started with request code 0; the updated list comes from the refresh in
				// onResume.
				SceneFragment.this.startActivityForResult(new Intent(getActivity(), SceneAddActivity.class), 0);
			}
		});
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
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
	 * Restarts the only loader, id 0; nothing happens while isUsable() is false.
	 */
	private void refresh(Bundle args) {
		if (isUsable())
			getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		sceneGridView = (LockableExpandableListView) view.findViewById(android.R.id.list);
		sceneGridView.setExpanded(true);
		sceneGridView.setGroupIndicator(null);
		
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initLoader creates loader 0 or reuses an existing one; onResume then restarts it anyway.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible && isUsable()) {
			initActionBar();
		}
	}

	@Override
	public void onDestroyView() {
		// Reset so that on a recreated view the first setListShown(true) actually switches from
		// the progress bar to the list.
		listShown = false;
		progressBar = null;

		super.onDestroyView();
	}


	@Override
	public Loader<List<Scene>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Scene>>(getActivity(), items) {

			@Override
			public List<Scene> loadData() throws Exception {
				// smartHome is reassigned on every load, including to null when there is no
				// current smart home, in which case an empty list is returned rather than null.
				smartHome = dataManager.getCurrentSmartHome();
				List<Scene> scenes = null;
				if(smartHome == null) {
					return Collections.emptyList();
				} else {
					scenes = dataManager.getScenes(smartHome);
				}
				
				return scenes;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Scene>> loader, List<Scene> items) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		Exception exception = getException(loader);
		if (exception != null) {
			// On error the list is not redrawn and items keeps its previous value, but it is shown
			// again in place of the progress bar.
			showError(getErrorMessage(exception));
			showListView();
		} else {
			drawSceneItems(items);
			this.items = items;
			showListView();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<Scene>> loader) {
	}
	
	private void drawSceneItems(List<Scene> scenes) {
		// Each successful load builds a new adapter from the scenes and the smart home found by
		// that same load.
		SceneFragmentAdapter adapter = new SceneFragmentAdapter(getActivity(), sceneGridView, dataManager, smartHome, scenes);
		sceneGridView.setAdapter(adapter);
	}
	
	protected void showListView() {
		setListShown(true, isResumed());
	}

	protected int getErrorMessage(Exception exception) {
		// Every load failure maps to the same message, whatever the exception.
		return R.string.error_settings_load;
	}

	protected void showError(int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Scene>> loader) {
		// Returns null for any loader that is not a ThrowableLoader2.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader).clearException() : null;
	}

	/**
	 * fadeIn, show and hide each return this so setListShown can chain them.
	 */
	private SceneFragment fadeIn(View view, boolean animate) {
		if (view != null) {
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			else
				view.clearAnimation();
		}
		return this;
	}

	private SceneFragment show(View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private SceneFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	/**
	 * When shown equals listShown, an already shown list is hidden if items is empty and shown
	 * otherwise. On a change the old view is hidden, then the new one fades in when animate is
	 * true, or has its animation cleared, and is shown.
	 */
	public SceneFragment setListShown(boolean shown, boolean animate) {
		if (!isUsable())
			return this;

		if (shown == listShown) {
			if (shown) {
				if (items.isEmpty()) {
					hide(sceneGridView);
				} else {
					show(sceneGridView);
				}
			}
			return this;
		}
		listShown = shown;
		if (shown) {
			hide(progressBar).fadeIn(sceneGridView, animate).show(sceneGridView);
		} else {
			hide(sceneGridView).fadeIn(progressBar, animate).show(progressBar);		
		}
		
		return this;
	}
}
