/*
 * Adapter for an ExpandableListView that shows one group row per scene and a single child row
 * holding an on/off checkbox and an edit icon. Ticking the checkbox sets the scene's active flag
 * and starts a RunSceneTask. On activation, the task switches the scene's devices, then stores
 * them, the scene and one history record per device. On deactivation, the scene is stored, its
 * histories are removed, and the devices that have a history are switched back. The roomMap built
 * in the constructor supplies room UUIDs for scene items, and lastExpandedGroupPosition keeps one
 * group open at a time.
 */
package de.daltezo.casacontrolpremiumv2.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemHistory;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.service.RunSceneTask;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneFragmentAdapter extends BaseExpandableListAdapter {

    public LayoutInflater inflater;
    public Activity activity;

    public List<Scene> groupItem;
    private DataManager dataManager;
    private SmartHome smartHome;
    private ExpandableListView listView;
    /**
     * Starts at 0, so the first expansion of group 0 collapses nothing. onGroupExpanded updates it
     * after each expansion.
     */
    private int lastExpandedGroupPosition;
    /**
     * Maps room id to room UUID. It is filled once, in the constructor, from the smartHome given
     * there. A duplicate room id keeps the last UUID put.
     */
    private Map<Integer, String> roomMap;

    public SceneFragmentAdapter(Activity act, ExpandableListView listView, DataManager dataManager, SmartHome smartHome, List<Scene> grList) {
        activity = act;
        this.listView = listView;
        this.dataManager = dataManager;
        this.smartHome = smartHome;
        groupItem = grList;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rooms come from the constructor's smartHome. getSceneControlItems instead reads devices
        // from dataManager.getCurrentSmartHome(), so room UUIDs resolve only when both refer to
        // the same home.
        List<ControlItem> roomItems = dataManager.getRooms(smartHome);
        roomMap = new HashMap<Integer, String>();
        for (ControlItem room : roomItems) {
            roomMap.put(room.getId(), room.getRoomUUID());
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * A new child view is inflated on every call, and convertView is ignored, so each view's
     * listeners capture the scene for this group. The label shows R.string.off while the scene is
     * active and R.string.on while it is not.
     */
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final Scene scene = groupItem.get(groupPosition);

        View v = inflater.inflate(R.layout.row_scene_child_view, parent, false);
        final TextView textView = (TextView) v.findViewById(R.id.textView);
        if (scene.isActive()) {
            textView.setText(R.string.off);
        } else {
            textView.setText(R.string.on);
        }

        final CheckBox ic_onOff = (CheckBox) v.findViewById(R.id.ic_onOff);
        // OnClickListener fires only on a user click, so the setChecked call below, which restores
        // the state, does not start a scene run.
        ic_onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory active flag changes before anything is stored. If
                // getSceneControlItems throws, the outer catch logs the error, no task starts and
                // the flag stays changed.
                scene.setActive(ic_onOff.isChecked());
                if (scene.isActive()) {
                    textView.setText(R.string.off);
                } else {
                    textView.setText(R.string.on);
                }
                try {
                    final List<ControlItem> sceneItems = getSceneControlItems(scene);
                    if (scene.isActive()) {
                        // Persistence runs in onFinally after super.onFinally(). Items, scene and
                        // histories are stored once the scene task has finished.
                        new RunSceneTask(activity, smartHome, sceneItems) {
                            @Override
                            protected void onFinally() throws RuntimeException {
                                super.onFinally();
                                try {
                                    dataManager.storeControlItems(sceneItems);
                                    dataManager.storeSceneItem(scene);
                                    // Each history records the item's values as they stand after
                                    // the run, linked by scene id, the item's db id and the
                                    // scene's mcu id.
                                    List<ControlItemHistory> histories = new ArrayList<ControlItemHistory>();
                                    for (ControlItem controlItem : sceneItems) {
                                        ControlItemHistory history = new ControlItemHistory();
                                        history.setSocketId(controlItem.getSocketId());
                                        history.setPresetStatus(controlItem.getPresetStatus());
                                        history.setThermostatValue(controlItem.getThermostatValue());
                                        history.setOnOffValue(controlItem.isOnOffValue());
                                        history.setOnOffValue2(controlItem.isOnOffValue2());
                                        history.setSceneId(scene.getId());
                                        history.setControlItemDbId(controlItem.getDbId());
                                        history.setMcuId(scene.getMcuId());
                                        histories.add(history);
                                    }
                                    dataManager.storeControlItemsHistory(histories);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }.create();
                    } else {
                        // The scene's inactive flag is stored at once, before any device switches
                        // back.
                        dataManager.storeSceneItem(scene);
                        dataManager.removeControlItemHistoriesBySceneId(scene.getId());
                        List<ControlItem> itemsForChangeValue = new ArrayList<ControlItem>();
                        for (ControlItem controlItem : sceneItems) {
                            // Histories are looked up per device db id after the scene's histories
                            // were removed. Items with no history are left out of
                            // itemsForChangeValue and are not switched back.
                            ControlItemHistory history = dataManager
                                    .getControlItemHistoryByDeviceId(controlItem.getDbId());
                            if (history != null) {
                                controlItem.setSocketId(history.getSocketId());
                                // Opposite of the state wanted, as RunSceneTask switches over from it.
                                controlItem.setOnOffValue(!history.isOnOffValue());
                                controlItem.setOnOffValue2(!history.isOnOffValue2());
                                controlItem.setPresetStatus(history.getPresetStatus());
                                controlItem.setThermostatValue(history.getThermostatValue());
                                itemsForChangeValue.add(controlItem);
                            }
                        }
                        // The task is created even when itemsForChangeValue is empty.
                        new RunSceneTask(activity, smartHome, itemsForChangeValue) {
                            @Override
                            protected void onFinally() throws RuntimeException {
                                super.onFinally();
                                try {
                                    // The devices are stored in the states they went back to.
                                    dataManager.storeControlItems(itemsForChangeValue);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }.create();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The stored flag is applied after the listener is set, and it does not trigger the
        // listener.
        ic_onOff.setChecked(scene.isActive());

        final ImageView ic_edit = (ImageView) v.findViewById(R.id.imageView);
        ic_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSceneEditActivity(scene);

            }
        });

        return v;
    }

    /**
     * Request code 1 is passed to startActivityForResult. The scene goes in the "sceneItem" extra
     * only when it is non-null.
     */
    private void startSceneEditActivity(Scene scene) {
        Intent intent = new Intent(activity, SceneAddActivity.class);
        if (scene != null) {
            intent.putExtra("sceneItem", scene);
        }
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Returns the current smart home's device items that belong to the scene. Each carries the
     * opposite of the scene's stored on/off, its thermostat and preset values plus its room
     * UUID. Uses dataManager.getCurrentSmartHome(), not the smartHome field. With no current smart home the
     * result is an empty immutable list.
     */
    private List<ControlItem> getSceneControlItems(Scene scene) throws Exception {
        // This local shadows the smartHome field.
        SmartHome smartHome = dataManager.getCurrentSmartHome();
        List<ControlItem> existingItemList = null;
        if (smartHome == null) {
            existingItemList = Collections.emptyList();
        } else {
            existingItemList = new ArrayList<ControlItem>();
            Map<Integer, ControlItem> existingControlItemMap = new HashMap<Integer, ControlItem>();
            // Reloads the scene's items from storage and replaces its controlItems on each call,
            // so the stored states, not earlier in-memory ones, drive the run.
            scene.setControlItems(dataManager.getSceneControlItems(scene.getId()));
            for (ControlItem control : scene.getControlItems()) {
                existingControlItemMap.put(control.getDbId(), control);
            }
            // Only the home's device items whose db id appears in the scene are kept, in
            // device-list order, and those same objects are changed. Example: the scene holds db
            // ids 4 and 9, and the home has 3, 4 and 9. The result is items 4 and 9, with inverted
            // on/off values.
            List<ControlItem> deviceItems = new ArrayList<ControlItem>(dataManager.getControlItems(smartHome));
            for (ControlItem controlItem : deviceItems) {
                ControlItem existingControlItem = existingControlItemMap.get(controlItem.getDbId());
                if (existingControlItem != null) {
                    // RunSceneTask switches each device over from the state it carries (as
                    // batchSwitch prepares its items), so the item carries the opposite of the
                    // scene's state.
                    controlItem.setOnOffValue(!existingControlItem.isOnOffValue());
                    controlItem.setOnOffValue2(!existingControlItem.isOnOffValue2());
                    controlItem.setThermostatValue(existingControlItem.getThermostatValue());
                    controlItem.setPresetStatus(existingControlItem.getPresetStatus());
                    // The room UUID is null when the item's room id is absent from roomMap.
                    controlItem.setRoomUUID(roomMap.get(controlItem.getRoomId()));
                    existingItemList.add(controlItem);
                }
            }
        }
        return existingItemList;
    }

    public int getChildrenCount(int groupPosition) {
        // Every scene has exactly one child, the control row.
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return groupItem.get(groupPosition);
    }

    public int getGroupCount() {
        return groupItem.size();
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Example: with group 0 open, expanding group 2 collapses 0 and records 2. Re-expanding the
     * recorded group collapses nothing.
     */
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition != lastExpandedGroupPosition) {
            listView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Group rows reuse convertView. When inflated, they get no parent.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grouprow, null);
        }

        Scene scene = groupItem.get(groupPosition);

        TextView checkedTextView = (TextView) convertView.findViewById(R.id.textView);
        checkedTextView.setText(scene.getName());


        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        // The icon's drawable id is resolved from the scene's resource name through ShareUtils.
        imageView.setImageResource(ShareUtils.getAndroidDrawable(scene.getResourceName()));

        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);

        if (isExpanded) {
            indicator.setImageResource(R.drawable.arrow_down);
        } else {
            indicator.setImageResource(R.drawable.arrow_right);
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
