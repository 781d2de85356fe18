/*
 * Binds ControlItem entries to ControlItemView cells for a draggable grid inside a fragment. A
 * cell is inflated and initialised with the fragment and smart home only when no recycled cell is
 * passed in. Every getView call then gives the cell the data manager and the item at its position,
 * so a reused cell never keeps data from an earlier position.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;
import de.daltezo.casacontrolpremiumv2.widget.dynamicgid.BaseDynamicGridAdapter;

import java.util.List;

public class DraggableGridViewAdapter extends BaseDynamicGridAdapter {
    private int layoutResourceId;
    private LayoutInflater inflater;
    private Fragment fragment;
    private DataManager dataManager;
    private SmartHome smartHome;

    public DraggableGridViewAdapter(Fragment fragment, int layoutResourceId,
                                    List<ControlItem> items, DataManager dataManager, SmartHome smartHome) {
        // The activity comes from the fragment, so the fragment must be attached when the adapter
        // is built; 2 is passed to the base adapter as given.
        super(fragment.getActivity(), items, 2);
        this.fragment = fragment;
        this.inflater = fragment.getActivity().getLayoutInflater();
        this.layoutResourceId = layoutResourceId;
        this.dataManager = dataManager;
        this.smartHome = smartHome;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ControlItemView controlItemView = (ControlItemView) row;
        // A null row means no recycled cell is available; it is inflated without attaching it to
        // the parent, since the grid adds it itself.
        if (controlItemView == null) {
            controlItemView = (ControlItemView) inflater.inflate(layoutResourceId, parent, false);
            assert controlItemView != null;
            controlItemView.init(fragment, smartHome);
        }
        // Assigned on every bind, not only on creation, because a recycled cell may have been
        // bound with another position.
        controlItemView.dataManager = dataManager;
        controlItemView.initView((ControlItem) getItem(position));
        return controlItemView;
    }
}
