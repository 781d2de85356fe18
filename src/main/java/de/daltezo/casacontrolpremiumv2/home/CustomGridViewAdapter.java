/*
 * Binds a list of ControlItem entries to grid cells, each cell being a ControlItemView inflated
 * from the given layout. A cell gets the fragment and smart home through init only when it is
 * first inflated. On every bind it receives the data manager and is filled from the item at its
 * position.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;

import java.util.ArrayList;
import java.util.List;

public class CustomGridViewAdapter extends ArrayAdapter<ControlItem> {

    /**
     * Holds the parent passed to the most recent getView call and stays null until the first cell
     * is bound.
     */
    public ViewGroup mParentView = null;
    private int layoutResourceId;
    private Activity activity;
    private List<ControlItem> data = new ArrayList<ControlItem>();
    private DataManager dataManager;
    private SmartHome smartHome;
    private Fragment fragment;


    public CustomGridViewAdapter(Fragment fragment, int layoutResourceId, List<ControlItem> data,
                                 SmartHome smartHome, DataManager dataManager) {
        super(fragment.getActivity(), layoutResourceId, data);
        this.smartHome = smartHome;
        this.dataManager = dataManager;
        this.layoutResourceId = layoutResourceId;
        this.activity = fragment.getActivity();
        this.data = data;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mParentView = parent;
        View row = convertView;
        // The cast requires the layout's root view to be a ControlItemView; a recycled view is
        // reused without calling init again.
        ControlItemView holder = (ControlItemView) convertView;
        if (row == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            row = layoutInflater.inflate(layoutResourceId, parent, false);
            holder = (ControlItemView) row;
            holder.init(fragment, smartHome);
        }
        // Assigned on every bind, recycled cells included, before initView fills the cell from its
        // item.
        holder.dataManager = dataManager;
        ControlItem item = data.get(position);
        holder.initView(item);
        return holder;
    }
}
