/*
 * Binds one list row to a ControlItem and sends the user's switch actions to the devices. The host
 * calls init once to look up the child views, then initView, which picks a draw method from the
 * item's ControlItemType. For some device types the draw method then picks the row's layout by
 * device type id: on/off boxes, temperature, energy reading or up/down buttons. Clicks go to onOff
 * for one item or batchSwitch for several; on success they save the new state and a history row,
 * and then post a RefreshItems event on the EventBus. Thermostat and energy rows register with
 * Events, and onChange copies incoming values into the bound item and redraws its text on the UI
 * thread.
 */
package de.daltezo.casacontrolpremiumv2.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewUtils;

import de.greenrobot.event.EventBus;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemHistory;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemType;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.Events;
import de.daltezo.casacontrolpremiumv2.home.OnValueChangeListener;
import de.daltezo.casacontrolpremiumv2.home.RefreshItems;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.DeviceAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.GraphViewActivity;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.QuickAction;
import de.daltezo.casacontrolpremiumv2.ui.quick_action.TemperatureQuickAction;
import de.daltezo.casacontrolpremiumv2.ui.service.OnOffTask;
import de.daltezo.casacontrolpremiumv2.ui.service.RunSceneTask;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlItemView extends RelativeLayout implements
        View.OnClickListener, OnValueChangeListener {
    private TextView txtTitle;
    private ImageView imageItem;
    private CheckBox onOffBtn;
    private CheckBox onOffBtn2;
    private ImageView ivLampe;
    private TextView tvLamp;
    private TextView tvTemp;
    private TextView tvRoomName;
    private RelativeLayout rlLampe;
    /**
     * Item shown by this row; initView and setControlItem replace it, and click handlers and
     * onChange change its fields in place.
     */
    private ControlItem controlItem;
    /**
     * Used to start DeviceAddActivity and GraphViewActivity, and its activity is the context for
     * RunSceneTask.
     */
    private Fragment fragment;
    /**
     * Passed to every OnOffTask and RunSceneTask and read by getRooms and getControlItems in the
     * all-items toggle.
     */
    private SmartHome smartHome;

    private LinearLayout ll_target;
    private TextView tvTarget;
    private ImageButton btnDown;
    private ImageButton btnUp;

    /**
     * Nothing in this class assigns it, so the owner must set it before a toggle succeeds or the
     * all-items box is clicked, or those paths throw a NullPointerException.
     */
    public DataManager dataManager;


    /**
     * The constructors only pass through to RelativeLayout; every view field stays null until init
     * runs.
     */
    public ControlItemView(Context context) {
        super(context);
    }

    public ControlItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run after the row layout is inflated into this view and before initView, because each
     * draw method uses the fields filled here without null checks.
     */
    public void init(Fragment fragment, SmartHome smartHome) {
        this.fragment = fragment;
        this.smartHome = smartHome;
        txtTitle = (TextView) findViewById(R.id.tvTitle);
        imageItem = (ImageView) findViewById(R.id.ivIcon);
        ivLampe = (ImageView) findViewById(R.id.ivLampe);
        tvLamp = (TextView) findViewById(R.id.tvLampe);
        tvTarget = (TextView) findViewById(R.id.tvTarget);
        ll_target = (LinearLayout) findViewById(R.id.ll_target);
        tvTemp = (TextView) findViewById(R.id.tvTemp);
        rlLampe = (RelativeLayout) findViewById(R.id.rlLampe);
        // 注册按钮监听器
        rlLampe.setOnClickListener(this);
        onOffBtn = (CheckBox) findViewById(R.id.checkBox);
        onOffBtn2 = (CheckBox) findViewById(R.id.checkBox2);
        btnUp = (ImageButton) findViewById(R.id.btnUp);
        btnDown = (ImageButton) findViewById(R.id.btnDown);
    }

    /**
     * Casts the view's context, so this view has to be created with an Activity context, or a
     * ClassCastException is thrown here.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Exactly one branch runs, chosen by comparing the item's type with each ControlItemType
     * constant in turn; a type matching none of them falls to the generic layout at the end.
     */
    public void initView(ControlItem controlItem) {
        this.controlItem = controlItem;
        if(ControlItemType.HOME_ROOM_ITEM.equals(controlItem.getControlItemType())){
            drawHomeRoomItem();
        }
        else if(ControlItemType.DEVICE_ITEM.equals(controlItem.getControlItemType())){
            drawDeviceItem();
        }
        else if(ControlItemType.CONTROL_ITEM.equals(controlItem.getControlItemType()) ){
            drawControlItem();
        }
        else if(ControlItemType.HOME_ALL_FAVORITE_ITEM.equals(controlItem.getControlItemType())){
            drawAllControlItem();
        }
        else if(ControlItemType.HOME_FAVORITE_ITEM.equals(controlItem.getControlItemType())){
            drawFavoriteControlItem();
        }
        else{
            // Generic layout: the room's drawable is preferred over the item's own icon when the
            // item belongs to a room.
            txtTitle.setText(controlItem.getName());
            ControlItem roomItem = controlItem.getRoomItem();
            if (roomItem != null) {
                imageItem.setImageResource(ShareUtils.getAndroidDrawable(roomItem.getResourceName()));
            } else {
                imageItem.setImageResource(controlItem.getIvIcon());
            }
            onOffBtn.setChecked(controlItem.isOnOffValue());
            // An IvIcon1 value of -1 means no secondary icon, so the lamp icon is made invisible
            // and a fixed text is shown in place of the item count.
            if (controlItem.getIvIcon1() != -1) {
                ivLampe.setImageResource(controlItem.getIvIcon1());
                tvLamp.setText(controlItem.getItemCount() + "");
            } else {
                ivLampe.setVisibility(View.INVISIBLE);
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("lst:");
                stringBuffer.append('\n');
                stringBuffer.append("18");
                tvLamp.setText(stringBuffer);

            }
        }
    }
    /**
     * Room row: the title and the icon both store the room id as the selected room and switch
     * HomeActivity to page 1, so the host activity must be a HomeActivity.
     */
    private void drawHomeRoomItem() {
        txtTitle.setText(controlItem.getName().trim());  //--Room.Name
        txtTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.setSelectedRoomId(controlItem.getId());
                ((HomeActivity) getActivity()).onPageSelected(1);
            }
        });

        imageItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.setSelectedRoomId(controlItem.getId());
                ((HomeActivity) getActivity()).onPageSelected(1);
            }
        });

        imageItem.setImageResource(controlItem.getIvIcon());
        onOffBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the room's child list to batchSwitch as it is; none of their values are
                // changed here before sending.
                batchSwitch(controlItem.getControlItems());
            }
        });
        ivLampe.setImageResource(controlItem.getIvIcon1());
        onOffBtn.setChecked(false);
        // Counts only the room's CATEGORY_LAMPE children, and the box ends up checked if any of
        // them is on.
        int count = 0;   //--  Device Count
        // The loop variable shadows the field, so inside the loop controlItem is the child device,
        // not the room.
        for(ControlItem controlItem:controlItem.getControlItems()){  //-- devices of the room
            if(controlItem.getCategoryId()==DeviceUtils.CATEGORY_LAMPE){
                count ++;   //--  Device Count
                if(controlItem.isOnOffValue()) { //--- devices status
                    onOffBtn.setChecked(true);
                }
                else if(controlItem.isOnOffValue2()&& DeviceUtils.isDoubleDevice(controlItem)){
                    onOffBtn.setChecked(true);
                }
            }
        }
        // With no lamps in the room the toggle, the lamp icon and the count are all hidden;
        // otherwise the count is shown, e.g. "3" for three lamps.
        if(count==0){
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(ivLampe, true);
            ViewUtils.setGone(tvLamp, true);
        }else{
            ViewUtils.setGone(onOffBtn, false);
            tvLamp.setText(count + "");
        }
    }

    /**
     * Device row: the title opens DeviceAddActivity with this item, and the result returns to the
     * fragment under REQ_DEVICE_ADD.
     */
    private void drawDeviceItem() {
        ViewUtils.setGone(tvLamp, true);
        ViewUtils.setGone(ivLampe, true);
        txtTitle.setText(controlItem.getName().trim());  //---DeviceName
        txtTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fragment.getActivity(), DeviceAddActivity.class);
                intent.putExtra("controlItem", controlItem);
                fragment.startActivityForResult(intent, Constants.REQ_DEVICE_ADD);
            }
        });
        // Rows for D_NX5022, D_NX5060 and D_NX5065 get no main on/off binding; their own controls
        // are set up further down.
        if(DeviceUtils.D_NX5022 == controlItem.getDeviceTypeId() || DeviceUtils.D_NX5060== controlItem.getDeviceTypeId()||DeviceUtils.D_NX5065== controlItem.getDeviceTypeId()){
        }else{
            onOffBtn.setChecked(controlItem.isOnOffValue());    //--- devices status
            onOffBtn.setOnClickListener(new OnClickListener() {
                //-----check on off status
                @Override
                public void onClick(View view) {
                    onOff(onOffBtn, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM);  //-- 1: On/Off Switch
                }
            });
        }
        if (DeviceUtils.isDoubleDevice(controlItem)) {
            rlLampe.setVisibility(View.GONE);
            onOffBtn2.setVisibility(View.VISIBLE);
            onOffBtn2.setChecked(controlItem.isOnOffValue2());    //--- devices status
            onOffBtn2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A socket id below 1 is replaced by the item's own id before the second
                    // channel is switched, so the task has a socket id to use.
                    if (controlItem.getSocketId() < 1) {
                        controlItem.setSocketId(controlItem.getId());
                    }
                    onOff(onOffBtn2, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM_2);  //  2: On/Off Switch
                }
            });
        }
        // The row registers with Events under the item id so onChange receives thermostat updates
        // for it; the stored value is halved for display, e.g. 43 gives "21.5°".
        if (DeviceUtils.D_NX5060 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);
            setTemperature(String.valueOf(Double.valueOf(controlItem.getThermostatValue())/2));
            rlLampe.setVisibility(View.GONE);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, false);
            ViewUtils.setGone(tvTemp, false);

            // Tapping the target area opens the temperature picker; see timeQuickAction.
            ll_target.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    timeQuickAction();
                }
            });
        }
        else if (DeviceUtils.D_NX5065 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);

            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(ivLampe, false);
            ViewUtils.setGone(tvTarget, false);
            // The row shows the meter reading in tvTarget, and the chart icon opens
            // GraphViewActivity with this item.
            setEnergyMeterValue(controlItem.getEnergyMeterValue());
            ivLampe.setImageResource(R.drawable.ic_chart);

            ivLampe.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragment.getActivity(), GraphViewActivity.class);
                    intent.putExtra("controlItem", controlItem);
                    fragment.startActivity(intent);
                }
            });
        }
        else if (DeviceUtils.D_NX5022 == controlItem.getDeviceTypeId()) {
            rlLampe.setVisibility(View.GONE);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(rlLampe, true);
            ViewUtils.setGone(btnDown,false );
            ViewUtils.setGone(btnUp,false );
            btnDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Direction is carried by onOffValue: down sets false and up sets true, and
                    // then the ON_OFF_SHUTTERS task sends the item. The ImageButtons are not
                    // CheckBoxes, so onOff does not sync any checked state for them.
                    controlItem.setOnOffValue(false);
                    onOff(btnDown, controlItem, OnOffTask.ON_OFF_SHUTTERS);
                }
            });
            btnUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlItem.setOnOffValue(true);
                    onOff(btnUp, controlItem, OnOffTask.ON_OFF_SHUTTERS);
                }
            });
        }
        // Unlike the generic branch in initView, getRoomItem is not null-checked here, so a device
        // row needs a room item.
        ControlItem roomItem = controlItem.getRoomItem();
        imageItem.setImageResource(ShareUtils
                .getAndroidDrawable(roomItem.getResourceName()));
    }
    /**
     * Control row: it uses the item's own icon and binds the main box to ON_OFF_CONTROL_ITEM for
     * every device type.
     */
    private void drawControlItem () {
        ViewUtils.setGone(tvLamp, true);
        ViewUtils.setGone(ivLampe, true);
        txtTitle.setText(controlItem.getName());
        if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_LAMPE) {
            ivLampe.setImageResource(R.drawable.icon_slider);

        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_STECKDOSE) {
        }
        imageItem.setImageResource(controlItem.getIvIcon());
        onOffBtn.setChecked(controlItem.isOnOffValue());
        onOffBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onOff(onOffBtn, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM);
            }
        });

        // Because this is an else-if chain, a double device gets only the second box here, and the
        // thermostat, meter and shutter cases are never reached for it.
        if (DeviceUtils.isDoubleDevice(controlItem)) {
            rlLampe.setVisibility(View.GONE);
            onOffBtn2.setVisibility(View.VISIBLE);
            onOffBtn2.setChecked(controlItem.isOnOffValue2());
            onOffBtn2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (controlItem.getSocketId() < 1) {
                        controlItem.setSocketId(controlItem.getId());
                    }

                    onOff(onOffBtn2, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM_2);
                }
            });

            ViewUtils.setGone(rlLampe,true);
        } else if (DeviceUtils.D_NX5060 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);
            setTemperature(String.valueOf(Double.valueOf(controlItem.getThermostatValue())/2));
            ViewUtils.setGone(rlLampe,true);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, false);
            ViewUtils.setGone(tvTemp, false);

            ll_target.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    timeQuickAction();
                }
            });

        } else if (DeviceUtils.D_NX5065 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);

            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(rlLampe, false);
            ViewUtils.setGone(ivLampe, false);
            ViewUtils.setGone(tvTarget, false);
            setEnergyMeterValue(controlItem.getEnergyMeterValue());
            ivLampe.setImageResource(R.drawable.ic_chart);
            // Here the graph opens from a tap on the target area, whereas the device and favorite
            // rows open it from the chart icon.
            ll_target.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragment.getActivity(), GraphViewActivity.class);
                    intent.putExtra("controlItem", controlItem);
                    fragment.startActivity(intent);
                }
            });
        }
        else if (DeviceUtils.D_NX5022 == controlItem.getDeviceTypeId()) {
            rlLampe.setVisibility(View.GONE);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(rlLampe, true);
            ViewUtils.setGone(btnDown, false);
            ViewUtils.setGone(btnUp, false);
            btnDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlItem.setOnOffValue(false);
                    onOff(btnDown, controlItem, OnOffTask.ON_OFF_SHUTTERS);

                }
            });
            btnUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlItem.setOnOffValue(true);
                    onOff(btnUp, controlItem, OnOffTask.ON_OFF_SHUTTERS);
                }
            });
        }
    }

    /**
     * Row for a whole category: the box starts checked if any device of the same category in the
     * child list is on, counting the second channel only for double devices.
     */
    private void drawAllControlItem() {
        txtTitle.setText(controlItem.getName().trim());
        if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_LAMPE) {
            imageItem.setImageResource(R.drawable.icon_lights);
        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_STECKDOSE) {
            imageItem.setImageResource(R.drawable.icon_outlets);
        }
        boolean  isOnoff = false;
        if (controlItem.getControlItems() != null) {
            for (ControlItem device : controlItem.getControlItems()) {
                if (device.getCategoryId() == controlItem.getCategoryId()) {
                    if (device.isOnOffValue()) {
                        isOnoff = true;
                    } else if (device.isOnOffValue2()) {
                        if (DeviceUtils.isDoubleDevice(device)) {
                            isOnoff = true;
                        }
                    }
                }
            }
        }
        onOffBtn.setChecked(isOnoff);

        onOffBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A map from room id to room lets each device get its room's UUID set before
                // sending; a device whose room id is not in the map keeps its current UUID.
                List<ControlItem> rooms = dataManager.getRooms(smartHome);
                Map<Integer, ControlItem> roomMap = new HashMap<Integer, ControlItem>();
                for (ControlItem room : rooms) {
                    roomMap.put(room.getId(), room);
                }
                List<ControlItem> deviceLists = dataManager.getControlItems(smartHome);
                if (deviceLists != null && !deviceLists.isEmpty()) {
                    List<ControlItem> itemList = new ArrayList<>();   //--- devices of the selected category
                    switch (controlItem.getCategoryId()) {
                        case DeviceUtils.CATEGORY_LAMPE:
                            for (ControlItem item : deviceLists) {
                                if (item.getCategoryId() == DeviceUtils.CATEGORY_LAMPE) {
                                    // Reads the box's checked state as it is when the click
                                    // listener runs, and sets each matching device, including the
                                    // second channel of double devices, to the negation of that
                                    // state.
                                    boolean isOn = ((CompoundButton) v).isChecked();
                                    item.setOnOffValue(!isOn);
                                    if (DeviceUtils.isDoubleDevice(item)) {
                                        item.setOnOffValue2(!isOn);
                                    }
                                    ControlItem room = roomMap.get(item.getRoomId());
                                    if (room != null) {
                                        item.setRoomUUID(room.getRoomUUID());    //--- setRoomUUID
                                    }
                                    itemList.add(item);
                                }
                            }
                            break;
                        case DeviceUtils.CATEGORY_STECKDOSE:
                            for (ControlItem item : deviceLists) {
                                if (item.getCategoryId() == DeviceUtils.CATEGORY_STECKDOSE) {
                                    boolean isOn = ((CompoundButton) v).isChecked();
                                    item.setOnOffValue(!isOn);
                                    if (DeviceUtils.isDoubleDevice(item)) {
                                        item.setOnOffValue2(!isOn);
                                    }
                                    ControlItem room = roomMap.get(item.getRoomId());
                                    if (room != null) {
                                        item.setRoomUUID(room.getRoomUUID());
                                    }
                                    itemList.add(item);
                                }
                            }
                            break;
                        // The thermostat, shutter and energy meter categories add nothing, so
                        // itemList stays empty and batchSwitch does nothing. An empty or null
                        // device list also sends nothing.
                        case DeviceUtils.CATEGORY_THERMOSTAT:
                            break;
                        case DeviceUtils.CATEGORY_SHUTTERS:
                            break;
                        case DeviceUtils.CATEGORY_ENERGY_METER:
                            break;
                    }
                    batchSwitch(itemList);
                }
            }
        });
        ViewUtils.setGone(tvLamp, true);
        ViewUtils.setGone(ivLampe, true);
    }

    /**
     * Favorite row: the icon is chosen by category, and any other category keeps the current
     * image.
     */
    private void drawFavoriteControlItem() {
        ViewUtils.setGone(tvLamp, true);
        ViewUtils.setGone(ivLampe, true);
        String name = controlItem.getName().trim();
        txtTitle.setText(name);

        onOffBtn.setChecked(controlItem.isOnOffValue());
        if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_LAMPE) {
            imageItem.setImageResource(R.drawable.icon_lights);
        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_STECKDOSE) {
            imageItem.setImageResource(R.drawable.icon_outlets);
        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_THERMOSTAT) {
            imageItem.setImageResource(R.drawable.icon_heaters);
        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_ENERGY_METER) {
            imageItem.setImageResource(R.drawable.icon_energy);
        } else if (controlItem.getCategoryId() == DeviceUtils.CATEGORY_SHUTTERS) {
            imageItem.setImageResource(R.drawable.icon_shutters);
        }

        // Only these five device types get the main box bound to ON_OFF_CONTROL_ITEM; any type not
        // named in this chain only has rlLampe hidden, in the final else.
        if (DeviceUtils.D_NX5064 == controlItem.getDeviceTypeId()
                || DeviceUtils.D_NX5111 == controlItem.getDeviceTypeId()
                || DeviceUtils.D_NX5112 == controlItem.getDeviceTypeId()
                || DeviceUtils.D_NX5063 == controlItem.getDeviceTypeId()
                || DeviceUtils.D_NX5104 == controlItem.getDeviceTypeId()) {
            onOffBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOff(onOffBtn, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM);
                }
            });
        } else if (DeviceUtils.D_NX5060 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);
            setTemperature(String.valueOf(Double.valueOf(controlItem.getThermostatValue())/2));
            rlLampe.setVisibility(View.GONE);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, false);
            ViewUtils.setGone(tvTemp, false);
            ViewUtils.setGone(rlLampe, true);

            ll_target.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeQuickAction();
                }
            });
        } else if (DeviceUtils.D_NX5065 == controlItem.getDeviceTypeId()) {
            Events.getInstance().addOnValueChangeListener(controlItem.getId(), this);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(rlLampe, false);
            ViewUtils.setGone(ivLampe, false);
            ViewUtils.setGone(tvTarget, false);
            setEnergyMeterValue(controlItem.getEnergyMeterValue());
            ivLampe.setImageResource(R.drawable.ic_chart);

            ivLampe.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragment.getActivity(), GraphViewActivity.class);
                    intent.putExtra("controlItem", controlItem);
                    fragment.startActivity(intent);
                }
            });
        }
        else  if (DeviceUtils.D_NX5022 == controlItem.getDeviceTypeId()) {
            rlLampe.setVisibility(View.GONE);
            ViewUtils.setGone(onOffBtn, true);
            ViewUtils.setGone(onOffBtn2, true);
            ViewUtils.setGone(tvTarget, true);
            ViewUtils.setGone(tvTemp, true);
            ViewUtils.setGone(rlLampe, true);
            ViewUtils.setGone(btnDown, false);
            ViewUtils.setGone(btnUp, false);
            btnDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlItem.setOnOffValue(false);
                    onOff(btnDown, controlItem, OnOffTask.ON_OFF_SHUTTERS);

                }
            });
            btnUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlItem.setOnOffValue(true);
                    onOff(btnUp, controlItem, OnOffTask.ON_OFF_SHUTTERS);
                }
            });
        }else {
            ViewUtils.setGone(rlLampe, true);
        }
        // Checked on its own after the chain, so a double device gets its second box in addition
        // to whatever its type branch set up.
        if (DeviceUtils.isDoubleDevice(controlItem)) {
            ViewUtils.setGone(onOffBtn2, false);
            onOffBtn2.setChecked(controlItem.isOnOffValue2());
            onOffBtn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (controlItem.getSocketId() < 1) {
                        controlItem.setSocketId(controlItem.getId());
                    }
                    onOff(onOffBtn2, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM_2);
                }
            });
        }
    }

    public ControlItem getControlItem() {
        return controlItem;
    }

    public void setControlItem(ControlItem controlItem) {
        this.controlItem = controlItem;
    }

    /**
     * Runs one OnOffTask for the item, with flag choosing what is switched. The view is passed
     * only to sync a CheckBox afterwards and may be null or an ImageButton.
     */
    private void onOff(final View onOffBtn, final ControlItem controlItem, final int flag) {

        new OnOffTask(getContext(), smartHome, controlItem, flag) {
            @Override
            protected void onSuccess(Boolean result) throws Exception {
                // Nothing is saved when the result is false; the new state and a history row are
                // written only on success.
                if (result) {
                    if (onOffBtn != null && onOffBtn instanceof CheckBox) {
                        // The box is set from the item's value for the channel the flag selected,
                        // so after success it shows the item's state, not just the user's tap.
                        if (flag == OnOffTask.ON_OFF_CONTROL_ITEM) {
                            ((CheckBox) onOffBtn).setChecked(controlItem.isOnOffValue());
                        } else if (flag == OnOffTask.ON_OFF_CONTROL_ITEM_2) {
                            ((CheckBox) onOffBtn).setChecked(controlItem.isOnOffValue2());
                        }
                    }

                    dataManager.storeControlItem(controlItem);

                    ControlItemHistory history = new ControlItemHistory();
                    history.setSocketId(controlItem.getSocketId());
                    history.setPresetStatus(controlItem
                            .getPresetStatus());
                    history.setThermostatValue(controlItem
                            .getThermostatValue());
                    history.setOnOffValue(controlItem.isOnOffValue());
                    history.setOnOffValue2(controlItem.isOnOffValue2());
                    // A scene id of 0 is stored for single switch actions.
                    history.setSceneId(0);
                    history.setControlItemDbId(controlItem.getDbId());
                    history.setMcuId(controlItem.getMcuId());
                    dataManager.storeControlItemItemHistory(history);
                }
                super.onSuccess(result);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Posted on every completion path handled by onFinally, so RefreshItems
                // subscribers are told even when the switch failed.
                EventBus.getDefault().post(new RefreshItems());
            }
        }.create();
    }

    /**
     * Sends all items in one RunSceneTask; an empty list starts no task and posts no RefreshItems
     * event.
     */
    private void batchSwitch(final List<ControlItem> controlItems) {
        if (!controlItems.isEmpty()) {
            new RunSceneTask(fragment.getActivity(), smartHome, controlItems) {
                @Override
                protected void onSuccess(Boolean result) throws Exception {
                    super.onSuccess(result);
                    // Stored only when the task has run through, so a failed batch leaves the
                    // stored states as the devices still have them.
                    try {
                        dataManager.storeControlItems(controlItems);

                        List<ControlItemHistory> itemHistorys = new ArrayList<ControlItemHistory>();

                        for (ControlItem controlItem : controlItems) {
                            ControlItemHistory history = new ControlItemHistory();
                            history.setSocketId(controlItem.getSocketId());
                            history.setPresetStatus(controlItem
                                    .getPresetStatus());
                            history.setThermostatValue(controlItem
                                    .getThermostatValue());
                            history.setOnOffValue(controlItem.isOnOffValue());
                            history.setOnOffValue2(controlItem.isOnOffValue2());
                            history.setControlItemDbId(controlItem.getDbId());
                            history.setSceneId(0);
                            history.setMcuId(controlItem.getMcuId());
                            itemHistorys.add(history);
                        }
                        dataManager.storeControlItemsHistory(itemHistorys);
                    }catch (Exception e) {
                        // An error while storing is only printed, so the devices may already be
                        // switched while their stored state and history are not updated.
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    EventBus.getDefault().post(new RefreshItems());
                }
            }.create();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the checkBox id with a DEVICE_ITEM row sends a toggle through onOff; other ids and
        // row types cause no action.
        switch (v.getId()) {
            case R.id.checkBox:
                if (ControlItemType.DEVICE_ITEM.equals(controlItem
                        .getControlItemType())) {
                    if (!TextUtils.isEmpty(smartHome.getSerialNumber())) {
                        onOff(v, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM);
                    } else {
                        onOff(v, controlItem, OnOffTask.ON_OFF_CONTROL_ITEM);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the temperature picker anchored at the target area. A pick displays the chosen
     * temperature and then sends ON_OFF_THERMOSTAT with a null view, so no box is synced
     * afterwards.
     */
    private void timeQuickAction(){
        TemperatureQuickAction quickAction = new TemperatureQuickAction(getActivity(), controlItem);
        quickAction.setmItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                TemperatureQuickAction quickAction = (TemperatureQuickAction) source;
                String temperature = quickAction.getTemperature();
                setTemperature(temperature);
                onOff(null, controlItem, OnOffTask.ON_OFF_THERMOSTAT);
            }
        });
        quickAction.showAction(ll_target);
    }

    /**
     * Drops a trailing ".0" before adding the degree sign, e.g. "21.0" becomes "21°" and "21.5"
     * stays "21.5°". replace removes every ".0" in the string, not only the last one.
     */
    private void setTemperature(String temperature) {
        if (temperature.endsWith(".0")) {
            temperature =  temperature.replace(".0","");
        }
        tvTemp.setText(temperature + "" + '\u00B0');
    }

    private void setEnergyMeterValue(double watt) {
        // Negative readings show as zero and the rest is rounded to two decimals in the default
        // locale, e.g. 3.14159 gives "3.14W" and -5 gives "0.00W".
        String tempStr = String.format("%.2f", watt < 0 ? 0.0 : watt);
        tvTarget.setText(tempStr+"W");
    }


    @Override
    public void onChange(final ControlItem controlItem) {
        // Only updates whose id matches the bound item are applied; anything else is ignored.
        if (controlItem.getId() == this.controlItem.getId()) {
            if (controlItem.getDeviceTypeId() == DeviceUtils.D_NX5060) {
                // The values are copied into the bound item so later clicks send the latest ones,
                // and the text update is posted with runOnUiThread because views may only be
                // changed on the UI thread.
                this.controlItem.setThermostatValue(controlItem.getThermostatValue());
                this.controlItem.setPresetStatus(controlItem.getPresetStatus());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTemperature(String.valueOf(Double.valueOf(controlItem.getThermostatValue()) / 2));
                    }
                });
            } else if (controlItem.getDeviceTypeId() == DeviceUtils.D_NX5065) {
                // Only the meter value is copied for D_NX5065, and the view shows the incoming
                // item's reading formatted by setEnergyMeterValue.
                this.controlItem.setEnergyMeterValue(controlItem.getEnergyMeterValue());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEnergyMeterValue(controlItem.getEnergyMeterValue());
                    }
                });
            }
        }
    }
}
