/*
 * Lists the current smart home's interactions in an expandable list through
 * InteractionFragmentAdapter and reloads them each time the fragment resumes. The loader also
 * records smartHome, which the plus button checks before it opens InteractionAddActivity. The
 * action bar's custom view is installed only while HomeActivity's adapter reports this fragment as
 * selected. It is applied again on create, on resume and whenever the menu becomes visible.
 * listShown and progressBar switch between the loading spinner and the list.
 */
package de.daltezo.casacontrolpremiumv2.ui.action;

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
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.Collections;
import java.util.List;

public class InteractionFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<Interaction>>, View.OnClickListener {

	@Inject
	private DataManager dataManager;
	/**
	 * Set by the loader; null until the first load completes or when there is no current smart
	 * home.
	 */
	private SmartHome smartHome;
	/**
	 * Starts as an immutable empty list so setListShown can check isEmpty before data arrives.
	 */
	protected List<Interaction> items = Collections.emptyList();
	protected LockableExpandableListView expandableListView;
	private InteractionFragmentAdapter adapter;
	protected boolean listShown;
	protected ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.system_fragment_view, null);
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
		// Reloading on every resume picks up interactions saved in the add screen once the user
		// returns here.
		refresh();
		initActionBar();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Reinstalls the action bar when this fragment's menu becomes visible, provided isUsable()
		// holds.
		if (visible && isUsable())
			initActionBar();
	}

	public void initActionBar() {
		// The host is cast to HomeActivity; the null check covers a fragment that is not attached.
		HomeActivity homeActivity = (HomeActivity) getSherlockActivity();
		if (homeActivity != null
				&& homeActivity.getAdapter().getSelected() instanceof InteractionFragment) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			View customNav = LayoutInflater.from(getActivity()).inflate(
					R.layout.custom_action_bar_view, null);
			TextView textView = (TextView) customNav
					.findViewById(R.id.textView);

			textView.setText(getActivity().getString(R.string.interactions));
			Button button = (Button) customNav.findViewById(R.id.button1);
			// The done and edit controls are hidden, leaving only the plus button, which onClick
			// handles.
			button.setVisibility(View.GONE);

			ImageButton btEdit = (ImageButton) customNav
					.findViewById(R.id.imageButton2);
			btEdit.setVisibility(View.GONE);

			ImageButton imageButton = (ImageButton) customNav
					.findViewById(R.id.imageButton);
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setBackgroundResource(R.drawable.btn_plus_selector);
			imageButton.setOnClickListener(this);

			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(customNav, lp);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}

	public void forceRefresh() {
		// Hides the list and shows the progress bar before the loader restarts.
		Bundle bundle = new Bundle();
		bundle.putBoolean("forceRefresh", true);
		setListShown(false, true);
		refresh(bundle);
	}

	public void refresh() {
		refresh(null);
	}

	private void refresh(final Bundle args) {
		// Only restarts while isUsable() holds; this replaces loader 0 so loadData runs again.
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
		// initLoader keeps an existing loader with id 0, so a recreated activity does not load
		// twice.
		getLoaderManager().initLoader(0, null, this);
	}

	public void onDestroyView() {
		// Resetting listShown lets the next setListShown(true) after view recreation swap the
		// progress bar out.
		listShown = false;
		progressBar = null;
		super.onDestroyView();
	}

	@Override
	public Loader<List<Interaction>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Interaction>>(getActivity(), items) {
			@Override
			public List<Interaction> loadData() throws Exception {
				// Sets smartHome as a side effect and returns an empty list when there is no
				// current smart home.
				smartHome = dataManager.getCurrentSmartHome();
				return smartHome == null ? Collections
						.<Interaction> emptyList() : dataManager
						.getInteractions(smartHome);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Interaction>> loader,
			List<Interaction> items) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		Exception exception = getException(loader);
		// The list is shown on both paths, so the progress bar never stays visible.
		if (exception != null) {
			showError(getErrorMessage(exception));
			showListView();
		} else {
			drawInteractionItems(items);
			this.items = items;
			showListView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Interaction>> loader) {

	}

	private void drawInteractionItems(List<Interaction> items) {
		// A new adapter is built for each load result.
		adapter = new InteractionFragmentAdapter(getActivity(),
				expandableListView, dataManager, items);
		expandableListView.setAdapter(adapter);
	}

	protected void showListView() {
		setListShown(true, isResumed());
	}

	protected int getErrorMessage(Exception exception) {
		return R.string.error_settings_load;
	}

	protected void showError(final int message) {
		Toaster.showLong(getActivity(), message);
	}

	protected Exception getException(Loader<List<Interaction>> loader) {
		// Only a ThrowableLoader2 can report an exception; other loaders give null.
		return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2<?>) loader)
				.clearException() : null;
	}

	private InteractionFragment fadeIn(final View view, final boolean animate) {
		if (view != null)
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
			else
				view.clearAnimation();

		return this;
	}

	private InteractionFragment show(final View view) {
		ViewUtils.setGone(view, false);
		return this;
	}

	private InteractionFragment hide(View view) {
		ViewUtils.setGone(view, true);
		return this;
	}

	/**
	 * Does nothing unless isUsable() holds. If the state is unchanged and shown, it only hides an
	 * empty list or shows a non-empty one. Otherwise it swaps progress bar and list, fading in the
	 * one now visible when animate is true.
	 */
	public InteractionFragment setListShown(boolean shown, boolean animate) {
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
					hide(progressBar).fadeIn(expandableListView, animate)
							.show(expandableListView);
				else
					hide(expandableListView).fadeIn(progressBar, animate)
							.show(progressBar);
			}

		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton:
			// smartHome is null before the first load finishes or when no base station exists, so
			// a toast is shown instead of the add screen.
			if (smartHome == null) {
				ToastUtils
						.show(getSherlockActivity(),
								R.string.please_add_base_station);
			} else {
				Intent intent = new Intent(getActivity(),
						InteractionAddActivity.class);
				// Request code 0; the list is refreshed by onResume when the add screen closes.
				startActivityForResult(intent, 0);
			}
			break;
		}
	}
}
