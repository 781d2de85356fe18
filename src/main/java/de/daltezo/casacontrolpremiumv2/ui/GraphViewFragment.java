/*
 * Draws an energy graph for one ControlItem, which is read from the extra "controlItem" when the
 * fragment attaches. onActivityCreated loads the current smart home and requests the six-hour
 * range. The four range buttons request the other ranges through collectData. Each request is an
 * EnergyMeterTask whose onSuccess hands the data points to drawGraph, which replaces the graph in
 * llGraph. latestTask makes sure only the newest request draws. In onCreate the fragment also
 * takes over the action bar with a back button that calls the activity's onBackPressed.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.EnergyMeterTask;
import de.daltezo.casacontrolpremiumv2.widget.graphview.CustomLabelFormatter;
import de.daltezo.casacontrolpremiumv2.widget.graphview.GraphView;
import de.daltezo.casacontrolpremiumv2.widget.graphview.GraphViewSeries;
import de.daltezo.casacontrolpremiumv2.widget.graphview.LineGraphView;

public class GraphViewFragment extends DialogFragment implements View.OnClickListener {
    @Inject
    DataManager dataManager;
    /**
     * The container for the graph. It is emptied before each draw, so it never holds more than one
     * graph.
     */
    protected LinearLayout llGraph;
    /**
     * Read once in onActivityCreated; every task created afterwards receives this value.
     */
    private SmartHome smartHome;


    /**
     * Set in onAttach, which runs before onCreate and onActivityCreated, so it is already
     * available to the first collectData call.
     */
    private ControlItem controlItem;

    /**
     * The task of the latest request, the only one whose data is drawn.
     */
    private EnergyMeterTask latestTask;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.graph_view, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run by onCreate, so getSherlockActivity returns the host here.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_view, null);
        assert v != null;
        Button btn_home = (Button) v.findViewById(R.id.btn_home);
        btn_home.setVisibility(View.VISIBLE);
        btn_home.setBackgroundResource(R.drawable.btn_back_selector);
        btn_home.setText(getActivity().getString(R.string.btn_back));
        // Clicks on the back button reach onClick through its btn_home case.
        btn_home.setOnClickListener(this);
        TextView mTextView = (TextView) v.findViewById(R.id.textView);
        mTextView.setText(R.string.device);
        Button btn_checked = (Button) v.findViewById(R.id.button1);
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        btn_checked.setVisibility(View.INVISIBLE);
        ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, lp1);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        controlItem = (ControlItem) getSerializableExtra("controlItem");
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Whatever args holds, this requests the six-hour range, and only when isUsable passes.
     */
    private void refresh(Bundle args) {
        if (isUsable()) {
            collectData(EnergyMeterTask.ENERGY_METER_6_HOURS);
        }
    }

    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        llGraph = (LinearLayout) root.findViewById(R.id.llGraph);
        // All four range buttons share this fragment's onClick.
        root.findViewById(R.id.rb6).setOnClickListener(this);
        root.findViewById(R.id.rb12).setOnClickListener(this);
        root.findViewById(R.id.rb24).setOnClickListener(this);
        root.findViewById(R.id.rb7).setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        smartHome = dataManager.getCurrentSmartHome();
        // The first graph is requested here, with the six-hour range.
        collectData(EnergyMeterTask.ENERGY_METER_6_HOURS);
    }

    /**
     * Each call creates a new task, and only onSuccess draws. Only the task of the latest request
     * draws, so an older request that finishes later does not replace the range chosen last.
     */
    private void collectData(final int segment) {
        // The anonymous task captures segment and passes it on to drawGraph, where it becomes the
        // number of horizontal labels.
        EnergyMeterTask task = new EnergyMeterTask(getSherlockActivity(),smartHome, controlItem, segment){
            protected void onSuccess(GraphView.GraphViewData[] graphViewDatas) throws Exception {
                // The super call runs for every task, stale or not; only the drawing is skipped
                // for older tasks.
                super.onSuccess(graphViewDatas);
                if (this == latestTask)
                    drawGraph(graphViewDatas, segment);
            }
        };
        // Assigned before create, so a task whose onSuccess fires during create already matches
        // latestTask.
        latestTask = task;
        task.create();
    }

    private void drawGraph(GraphView.GraphViewData[] graphViewDatas, int segment) {
        // Removes the graph from the previous draw before the new one is added.
        llGraph.removeAllViews();
        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#ffffff"), 8);
        GraphViewSeries exampleSeries = new GraphViewSeries(null, seriesStyle, graphViewDatas);
        LineGraphView graphView = new LineGraphView(getSherlockActivity(), "");
        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // X labels are cut toward zero, not rounded: 5.9 becomes "5" and -0.5 becomes "0".
                if (isValueX) {
                    return "" + Double.valueOf(value).intValue();// drop the fraction
                } else {
                    // Y labels keep two decimals, so 1.234 becomes "1.23". String.format uses the
                    // default locale, so the separator may be a comma, as in "1,23".
                    return String.format("%.2f", value);
                }

            }
        });
        graphView.setDrawDataPoints(true);
        // The range constant passed to collectData also sets the number of horizontal labels; the
        // vertical axis always gets 8.
        graphView.getGraphViewStyle().setNumHorizontalLabels(segment);
        graphView.getGraphViewStyle().setNumVerticalLabels(8);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.getGraphViewStyle().setLegendBorder(4);
        graphView.addSeries(exampleSeries);
        llGraph.addView(graphView);
    }

    private void draw12Hours() {
        llGraph.removeAllViews();
        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#ffffff"), 8);

        GraphViewSeries exampleSeries = new GraphViewSeries(null, seriesStyle, new GraphView.GraphViewData[]{
                new GraphView.GraphViewData(1, 2.0d)
                , new GraphView.GraphViewData(2, 1.5d)
                , new GraphView.GraphViewData(3, 2.5d)
                , new GraphView.GraphViewData(4, 5.0d)
                , new GraphView.GraphViewData(5, 1.0d)
                , new GraphView.GraphViewData(6, 2.0d)
                , new GraphView.GraphViewData(7, 2.0d)
                , new GraphView.GraphViewData(8, 1.5d)
                , new GraphView.GraphViewData(9, 2.0d)
                , new GraphView.GraphViewData(10, 1.5d)
                , new GraphView.GraphViewData(11, 3.0d)
                , new GraphView.GraphViewData(12, 4.0d)
        });

        LineGraphView graphView = new LineGraphView(getSherlockActivity(), "");
        graphView.setDrawDataPoints(true);
        graphView.getGraphViewStyle().setNumHorizontalLabels(12);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.addSeries(exampleSeries);
        llGraph.addView(graphView);
    }

    private void draw24Hours() {
        llGraph.removeAllViews();
        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#ffffff"), 8);

        GraphViewSeries exampleSeries = new GraphViewSeries(null, seriesStyle, new GraphView.GraphViewData[]{
                new GraphView.GraphViewData(1, 2.0d)
                , new GraphView.GraphViewData(2, 1.5d)
                , new GraphView.GraphViewData(3, 2.5d)
                , new GraphView.GraphViewData(4, 5.0d)
                , new GraphView.GraphViewData(5, 1.0d)
                , new GraphView.GraphViewData(6, 2.0d)
                , new GraphView.GraphViewData(7, 2.0d)
                , new GraphView.GraphViewData(8, 1.5d)
                , new GraphView.GraphViewData(9, 2.0d)
                , new GraphView.GraphViewData(10, 1.5d)
                , new GraphView.GraphViewData(11, 3.0d)
                , new GraphView.GraphViewData(12, 4.0d)
                , new GraphView.GraphViewData(13, 2.0d)
                , new GraphView.GraphViewData(14, 1.5d)
                , new GraphView.GraphViewData(15, 2.5d)
                , new GraphView.GraphViewData(16, 5.0d)
                , new GraphView.GraphViewData(17, 1.0d)
                , new GraphView.GraphViewData(18, 2.0d)
                , new GraphView.GraphViewData(19, 2.0d)
                , new GraphView.GraphViewData(20, 1.5d)
                , new GraphView.GraphViewData(21, 2.0d)
                , new GraphView.GraphViewData(22, 1.5d)
                , new GraphView.GraphViewData(23, 3.0d)
                , new GraphView.GraphViewData(24, 4.0d)
        });

        LineGraphView graphView = new LineGraphView(getSherlockActivity(), "");
        graphView.setDrawDataPoints(true);
        graphView.getGraphViewStyle().setNumHorizontalLabels(24);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.addSeries(exampleSeries);
        llGraph.addView(graphView);
    }


    private void draw7days() {
        llGraph.removeAllViews();
        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#ffffff"), 8);
        GraphViewSeries exampleSeries = new GraphViewSeries(null, seriesStyle, new GraphView.GraphViewData[]{
                new GraphView.GraphViewData(1, 20d)
                , new GraphView.GraphViewData(2, 30d)
                , new GraphView.GraphViewData(3, 40d)
                , new GraphView.GraphViewData(4, 30d)
                , new GraphView.GraphViewData(5, 60d)
                , new GraphView.GraphViewData(6, 70d)
                , new GraphView.GraphViewData(7, 100d)

        });
        LineGraphView graphView = new LineGraphView(getSherlockActivity(), "");
        graphView.setDrawDataPoints(true);
        graphView.getGraphViewStyle().setNumHorizontalLabels(7);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.control_item_bg));
        graphView.addSeries(exampleSeries);
        llGraph.addView(graphView);
    }

    @Override
    public void onClick(View view) {

        // Each range click starts a new request, even for the range already shown, and makes that
        // request the only one that draws. Unknown ids are ignored.
        switch (view.getId()) {
            case R.id.btn_home: {
                // In GraphViewActivity, onBackPressed also calls finish, so the back button closes
                // the graph screen.
                getActivity().onBackPressed();
            }
            break;
            case R.id.rb6: {
                collectData(EnergyMeterTask.ENERGY_METER_6_HOURS);
            }
            break;
            case R.id.rb12: {
                collectData(EnergyMeterTask.ENERGY_METER_12_HOURS);
            }
            break;
            case R.id.rb24: {
                collectData(EnergyMeterTask.ENERGY_METER_24_HOURS);
            }
            break;
            case R.id.rb7: {
                collectData(EnergyMeterTask.ENERGY_METER_7_DAY);
            }
            break;
            default:
                break;
        }
    }
}
