/*
 * A serializable record of one control item's stored state inside a scene. It holds the same state
 * fields as ControlItem and ControlItemHistory: the two on/off flags, a thermostat value and a
 * preset status. controlItemId and sceneId tie it to an item and a scene, and mcuId is a long like
 * ControlItem's.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;

/**
 * Items saved along with a Scene.
 * 场景控件类
 */
public class SceneControlItem implements Serializable {
    /**
     * This row's own id, separate from controlItemId.
     */
    private int dbId;
    /**
     * A long, matching the type of mcuId in ControlItem and ControlItemHistory.
     */
    private long mcuId;
    // 控件ID
    private int controlItemId;
    // 场景ID
    private int sceneId;
    // On/Off值
    private boolean onOffValue;
    // 第二个On/Off值
    private boolean onOffValue2;
    // 温度控件值
    private int thermostatValue;
    //  安防状态码
    private int presetStatus;

    /**
     * Every accessor returns or assigns its field directly. Each primitive reads 0 or false until
     * set, so a stored scene cannot tell an unset value apart from an explicit off or 0.
     */
    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public long getMcuId() {
        return mcuId;
    }

    public void setMcuId(long mcuId) {
        this.mcuId = mcuId;
    }

    public int getControlItemId() {
        return controlItemId;
    }

    public void setControlItemId(int controlItemId) {
        this.controlItemId = controlItemId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public boolean isOnOffValue() {
        return onOffValue;
    }

    public void setOnOffValue(boolean onOffValue) {
        this.onOffValue = onOffValue;
    }

    public boolean isOnOffValue2() {
        return onOffValue2;
    }

    public void setOnOffValue2(boolean onOffValue2) {
        this.onOffValue2 = onOffValue2;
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
}
