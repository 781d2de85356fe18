/*
 * A serializable, mutable bean for one controllable entry, such as a device, a room or a
 * favourite, with a getter and setter for each field. An item can nest other items through the
 * child list, and can point to a room through roomItem. The enum field records which kind of entry
 * the object is. All of this is serialized with the item. Any field added later must be
 * serializable or transient, or serializing the item fails.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simple Pojo containing all data required to represent a controllable device
 * 控件的基本对象
 */
public class ControlItem implements Serializable {

    /**
     * The class never links this field to id or id2. Callers decide which of the three identifies
     * the item.
     */
    private int dbId;
    private int roomId;
    private String name;
    private String desc;
    private String hint;
    // 图标ID
    private int ivIcon;
    // 图标2ID
    private int ivIcon1;
    /**
     * A plain boolean, so a new item starts in the off state (false) until a setter changes it.
     */
    private boolean onOffValue;
    // 具体操作按钮状态
    private boolean onOffValue2;
    private boolean favorite;
    // 状态码
    private int presetStatus;
    /**
     * A primitive int with default 0. A fresh item cannot tell "unset" apart from a real value of
     * 0.
     */
    private int value;
    // 类别id
    private int categoryId;
    private int id;
    private int id2;
    /**
     * Stays null until getControlItems or setControlItems is called. Read it through the getter,
     * which creates the list when needed.
     */
    private List<ControlItem> controlItems;
    private String resourceName;
    /**
     * Another ControlItem held by reference. Java serialization writes the whole referenced graph
     * with this item, including any back-references.
     */
    private ControlItem roomItem;
    private int itemCount;
    /**
     * Null until set. Neither constructor assigns a type, so callers must handle null.
     */
    private ControlItemType controlItemType;
    private long mcuId;
    private int sortId;
    private int viwaType;
    private String gatewayId;
    /**
     * Brightness and colour are kept as raw strings. Nothing here parses or checks them.
     */
    private String lampBright;
    private String lampColor;
    private int deviceTypeId;
    private int thermostatValue;
    /**
     * Unlike controlItems, this list is never created on demand. getExistingControlItems returns
     * null until a list has been set.
     */
    private List<ControlItem> existingControlItems;
    private int sceneId;
    // 设备所属房间
    private String roomUUID;
    // 设备ID
    private String deviceUUID;
    private long lastUpdate;
    private int socketId;
    private double energyMeterValue;
    /**
     * Stored by reference with no copy. Changing the Date that was passed in or returned also
     * changes this item.
     */
    private Date date;
    private String deviceUUID2;

    /**
     * Leaves every field at its Java default: numbers 0, booleans false, references null.
     */
    public ControlItem() {

    }

    /**
     * Only the name is set. Every other field keeps its default, as with the no-arg constructor.
     */
    public ControlItem(String title) {
        this.name = title;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    /**
     * The parameter is called title, but it is stored as the item's name, which getName returns.
     */
    public void setName(String title) {
        this.name = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getIvIcon() {
        return ivIcon;
    }

    public void setIvIcon(int ivIcon) {
        this.ivIcon = ivIcon;
    }

    public boolean isOnOffValue() {
        return onOffValue;
    }

    public void setOnOffValue(boolean onOffValue) {
        this.onOffValue = onOffValue;
    }

    public int getIvIcon1() {
        return ivIcon1;
    }

    public void setIvIcon1(int ivIcon1) {
        this.ivIcon1 = ivIcon1;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Never returns null. The first call on a null field stores a new empty ArrayList and returns
     * it. Items added to the returned list therefore stay in this object. After
     * setControlItems(null), the next call creates a fresh empty list.
     */
    public List<ControlItem> getControlItems() {
        if (controlItems == null) {
            controlItems = new ArrayList<>();
        }
        return controlItems;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here. Passing null
     * resets the field, and the getter then lazily recreates it.
     */
    public void setControlItems(List<ControlItem> controlItems) {
        this.controlItems = controlItems;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public ControlItem getRoomItem() {
        return roomItem;
    }

    public void setRoomItem(ControlItem roomItem) {
        this.roomItem = roomItem;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public ControlItemType getControlItemType() {
        return controlItemType;
    }

    public void setControlItemType(ControlItemType controlItemType) {
        this.controlItemType = controlItemType;
    }

    public long getMcuId() {
        return mcuId;
    }

    public void setMcuId(long mcuId) {
        this.mcuId = mcuId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getViwaType() {
        return viwaType;
    }

    public void setViwaType(int viwaType) {
        this.viwaType = viwaType;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getLampBright() {
        return lampBright;
    }

    public void setLampBright(String lampBright) {
        this.lampBright = lampBright;
    }

    public String getLampColor() {
        return lampColor;
    }

    public void setLampColor(String lampColor) {
        this.lampColor = lampColor;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isOnOffValue2() {
        return onOffValue2;
    }

    public void setOnOffValue2(boolean onOffValue2) {
        this.onOffValue2 = onOffValue2;
    }

    public int getId2() {
        return id2;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public int getThermostatValue() {
        return thermostatValue;
    }

    public void setThermostatValue(int thermostatValue) {
        this.thermostatValue = thermostatValue;
    }

    public int getPresetStatus() {
        return presetStatus;
    }

    public void setPresetStatus(int presetStatus) {
        this.presetStatus = presetStatus;
    }

    /**
     * May return null, because no default list is created for this field.
     */
    public List<ControlItem> getExistingControlItems() {
        return existingControlItems;
    }

    public void setExistingControlItems(List<ControlItem> existingControlItems) {
        this.existingControlItems = existingControlItems;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public String getRoomUUID() {
        return roomUUID;
    }

    public void setRoomUUID(String roomUUID) {
        this.roomUUID = roomUUID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getSocketId() {
        return socketId;
    }

    public void setSocketId(int socketId) {
        this.socketId = socketId;
    }

    public double getEnergyMeterValue() {
        return energyMeterValue;
    }

    public void setEnergyMeterValue(double energyMeterValue) {
        this.energyMeterValue = energyMeterValue;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDeviceUUID2() {
        return deviceUUID2;
    }

    public void setDeviceUUID2(String deviceUUID2) {
        this.deviceUUID2 = deviceUUID2;
    }
}
