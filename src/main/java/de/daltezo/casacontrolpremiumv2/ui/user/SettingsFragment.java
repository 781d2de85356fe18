/*
 * Shows settings as an expandable list of three categories: base stations (the stored ones plus an
 * "add" entry with id 0), background, and about. A background loader builds the categories and
 * hands them to SettingsFragmentAdapter. Each resume rebuilds the action bar and restarts loader
 * 0, and onLoadFinished either toasts an error or swaps the progress bar for the list. The done
 * button checks the adapter's validation, stores the password and background choice, marks one
 * base station selected, registers the device with the service off the main thread, then finishes
 * SettingsActivity or moves HomeActivity to page 2.
 */
package de.daltezo.casacontrolpremiumv2.ui.user;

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
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ThrowableLoader2;
import de.daltezo.casacontrolpremiumv2.core.service.CasaControlService;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.SettingsFragmentAdapter;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DialogFragment;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import de.daltezo.casacontrolpremiumv2.widget.LockableExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.util.RoboAsyncTask;

import static de.daltezo.casacontrolpremiumv2.util.Constants.FORCE_REFRESH;

public class SettingsFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Category>>, View.OnClickListener {

    /**
     * Starts as an immutable empty list so setListShown can call isEmpty before the first load
     * finishes; it is passed to the loader as initial data and replaced by each successful result.
     */
    protected List<Category> items = Collections.emptyList();

    /**
     * True while the list rather than the progress bar is visible; setListShown swaps views only
     * when the requested state differs from this, and onDestroyView resets it so a recreated view
     * starts from the progress-bar state.
     */
    protected boolean listShown;

    protected LockableExpandableListView expandableListView;

    protected ProgressBar progressBar;
    /**
     * Stays null until the first successful load, which is why save returns early while it is
     * null.
     */
    private SettingsFragmentAdapter adapter;

    /**
     * Read by the loader to list base stations and by save, which reads and rewrites every stored
     * base station.
     */
    @Inject
    private DataManager dataManager;

    @Inject
    private CasaControlService casaControlService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.system_fragment_view, null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the custom action bar on every resume, then reloading, keeps the base-station
        // list in step with what DataManager currently stores.
        initActionBar();

        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

    }

    /**
     * Inside HomeActivity this returns at once unless the adapter's selected page is this
     * fragment, so a page that is not shown does not replace the shared action bar. Outside
     * HomeActivity the home button becomes a back button; inside it is hidden. Both buttons report
     * to onClick.
     */
    public void initActionBar() {
        SherlockFragmentActivity activity = getSherlockActivity();

        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = ((HomeActivity) activity);
            if (!(homeActivity.getAdapter().getSelected() instanceof SettingsFragment)) {
                return;
            }
        }

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        View customNav = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view, null);
        Button btn_home = (Button) customNav.findViewById(R.id.btn_home);
        if (activity instanceof HomeActivity) {
            btn_home.setVisibility(View.INVISIBLE);
        } else {
            btn_home.setVisibility(View.VISIBLE);
            btn_home.setBackgroundResource(R.drawable.btn_back_selector);
            btn_home.setText(R.string.btn_back);
            btn_home.setOnClickListener(this);
        }

        ((TextView) customNav.findViewById(R.id.textView)).setText(R.string.settings);
        Button button1 = (Button) customNav.findViewById(R.id.button1);
        button1.setVisibility(View.VISIBLE);
        button1.setBackgroundResource(R.drawable.btn_ok_selector);
        button1.setText(R.string.btn_done);
        button1.setOnClickListener(this);
        // The custom view fills the whole bar, and title and home icon are switched off so only
        // the custom view is drawn.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customNav, lp);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * Puts FORCE_REFRESH into the arguments and switches to the animated progress bar before the
     * loader is restarted.
     */
    public void forceRefresh() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(FORCE_REFRESH, true);
        setListShown(false, true);
        refresh(bundle);
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * restartLoader with id 0 drops any running loader 0 and calls onCreateLoader again; nothing
     * happens when isUsable returns false.
     */
    private void refresh(Bundle args) {
        if (isUsable()) {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setExpanded(true) and a null group indicator make the list show its groups without
        // expand arrows.
        expandableListView = (LockableExpandableListView) view.findViewById(android.R.id.list);
        expandableListView.setExpanded(true);
        expandableListView.setGroupIndicator(null);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 if there is one, otherwise creates it; results
        // arrive through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        // Dropping the progress bar reference and the shown flag with the view keeps setListShown
        // from acting on views that no longer exist.
        listShown = false;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        // The loader receives the current items as its initial data; loadData runs off the main
        // thread and any exception it throws is kept for getException.
        return new ThrowableLoader2<List<Category>>(getActivity(), items) {

            @Override
            public List<Category> loadData() throws Exception {
                // With stored base stations A and B the result is [base stations: A, B, add entry
                // with id 0], [background: one item], [about: one item], always these three
                // categories in this order.
                List<Category> categories = new ArrayList<Category>();

                List<SmartHome> list = new ArrayList<SmartHome>();
                List<SmartHome> smartHomeList = dataManager.getSmartHomes();
                SmartHome addSmartHome = new SmartHome();
                addSmartHome.setName(getString(R.string.add_base_station));
                // Id 0 marks this row as the entry for adding a new base station, not a stored
                // one.
                addSmartHome.setId(0);

                list.addAll(smartHomeList);
                list.add(addSmartHome);
                Category category = new Category();
                category.setName(getString(R.string.base_station));
                category.setSmartHomeList(list);

                categories.add(category);

                Category backgroundCategory = new Category();
                backgroundCategory.setName(getString(R.string.background));
                List<ControlItem> controlItems = new ArrayList<ControlItem>();
                ControlItem controlItem = new ControlItem(getString(R.string.background));
                controlItems.add(controlItem);
                backgroundCategory.setControlItems(controlItems);

                categories.add(backgroundCategory);

                Category aboutCategory = new Category();
                aboutCategory.setName(getString(R.string.about));
                List<ControlItem> aboutControlItems = new ArrayList<ControlItem>();
                ControlItem aboutItem = new ControlItem(getString(R.string.about));
                aboutControlItems.add(aboutItem);
                aboutCategory.setControlItems(aboutControlItems);
                categories.add(aboutCategory);
                return categories;

            }
        };
    }


    @Override
    public void onLoadFinished(Loader<List<Category>> loader, List<Category> items) {

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        // getException also clears the stored exception, so a failed load is reported once and not
        // again on a later result.
        Exception exception = getException(loader);
        if (exception != null) {
            showError(getErrorMessage(exception));
        } else {

            // A new adapter is built for each successful load, and items is assigned before
            // showListView so setListShown's isEmpty check sees the new data.
            drawSmartHomeItems(items);
            this.items = items;
            showListView();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> loader) {

    }

    private void drawSmartHomeItems(List<Category> roomItems) {
        adapter = new SettingsFragmentAdapter(getActivity(), expandableListView, roomItems);
        expandableListView.setAdapter(adapter);
    }

    /**
     * Show the list
     */
    protected void showListView()
    {
        // Animates only while the fragment is resumed, so a load finishing in the background
        // switches views without a fade.
        setListShown(true, isResumed());
    }

    /**
     * Get exception message id
     *
     * @param exception
     * @return message
     */
    protected int getErrorMessage(Exception exception)
    {
        // Every exception maps to the same message.
        return R.string.error_settings_load;
    }

    /**
     * Show error
     *
     * @param message
     */
    protected void showError(final int message)
    {
        Toaster.showLong(getActivity(), message);

    }

    /**
     * Get exception from loader
     *
     * @param loader
     * @return exception or null if none
     */
    protected Exception getException(Loader<List<Category>> loader)
    {
        // clearException returns the captured exception and resets it; any other loader type
        // yields null.
        return loader instanceof ThrowableLoader2 ? ((ThrowableLoader2) loader)
                .clearException() : null;
    }

    /**
     * Fade-in view
     *
     * @param view
     * @param animate
     * @return this
     */
    private SettingsFragment fadeIn(final View view, final boolean animate)
    {
        // A null view is ignored; without animation clearAnimation stops any fade still running on
        // the view.
        if (view != null) {
            if (animate)
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            else
                view.clearAnimation();
        }

        return this;
    }

    /**
     * Show view
     *
     * @param view
     * @return this fragment
     */
    private SettingsFragment show(final View view)
    {
        ViewUtils.setGone(view, false);

        return this;
    }

    /**
     * Hide View
     *
     * @param view
     * @return this fragment
     */
    private SettingsFragment hide(final View view)
    {
        ViewUtils.setGone(view, true);

        return this;
    }

    /**
     * Set whether the list in this fragment should be shown instead of the progress bar
     *
     * @param shown
     * @param animate
     * @return this fragment
     */
    public SettingsFragment setListShown(final boolean shown, final boolean animate)
    {
        // Example: listShown false, setListShown(true, true) sets listShown true, hides the
        // progress bar and fades in the list. Calling it again with true only re-checks items,
        // hiding the list when it is empty. Repeating false does nothing.
        if (isUsable())
        {
            if (shown == listShown)
            {
                if (shown)
                    if (items.isEmpty())
                        hide(expandableListView);
                    else
                        show(expandableListView);
            }
            else
            {
                listShown = shown;
                if (shown)
                    hide(progressBar).fadeIn(expandableListView, animate)
                            .show(expandableListView);
                else
                    hide(expandableListView).fadeIn(progressBar, animate)
                            .show(progressBar);
            }
        }

        return this;
    }



    private void save() {
        // Nothing to save until the loader has drawn the settings.
        if (adapter == null)
            return;

        // When validation fails only the toast is shown and nothing is stored.
        if (!adapter.validate()) {
            Toaster.showLong(getActivity(), getActivity().getString(R.string.password_do_not_match));
        } else {

            String password = adapter.getPassword();
            PreferenceUtils.setAppPassword(password);

            // The background currently picked is copied into the saved background id.
            PreferenceUtils.setSavedBackGroundId(PreferenceUtils.getBackGroundId());

            // With no selection in the adapter the first stored base station becomes the selected
            // one. Each station is stored with selected true only when its id matches; for ids 3
            // and 7 with 7 chosen, 3 is stored unselected and 7 selected.
            SmartHome selectedSmartHome = adapter.getSelectedSmartHome();
            for (SmartHome smartHome : dataManager.getSmartHomes()) {
                if (selectedSmartHome == null) {
                    selectedSmartHome = smartHome;
                }
                if (selectedSmartHome.getId() == smartHome.getId()) {
                    smartHome.setSelected(true);
                } else {
                    smartHome.setSelected(false);
                }
                dataManager.storeSmartHome(smartHome);
            }
            // Registration starts only after every base station has been stored with its new
            // selection flag.
            registerMobileDevice(selectedSmartHome);

            if (getSherlockActivity() instanceof SettingsActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();

            } else if (getSherlockActivity() instanceof HomeActivity) {
                (((HomeActivity) getSherlockActivity())).onPageSelected(2);
            }
        }


    }

    @Override
    public void onClick(View v) {
        // button1 is the done button and saves; btn_home appears only outside HomeActivity and
        // goes back.
        switch (v.getId()) {
            case R.id.button1:
                save();
                break;
            case R.id.btn_home:
                getActivity().onBackPressed();
            default:
                break;
        }
    }

    private void registerMobileDevice(final SmartHome selectedSmartHome) {
        // call runs on a background thread, so the network request does not block the UI;
        // onException only passes on to the default handling.
        RoboAsyncTask task = new RoboAsyncTask<Object>(getSherlockActivity()) {
            public Object call() throws Exception {
                String gcmRegId = PreferenceUtils.getGcmRegId();
                // Without a stored GCM registration id no request is sent.
                if (!TextUtils.isEmpty(gcmRegId)) {
                    casaControlService.registerMobileDevice(selectedSmartHome, PreferenceUtils.getGcmRegId());
                }
                return true;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        };
        task.execute();
    }
}
