/*
 * One recorded switch event. Its state fields mirror those of ControlItem and SceneControlItem:
 * two on/off flags, a thermostat value, a preset status and a socket id. controlItemDbId and mcuId
 * identify the item, and time and sceneId place the event. Unlike ControlItem, it does not
 * implement Serializable.
 */
package de.daltezo.casacontrolpremiumv2.domain;

/**
 * Data collected each time an item turned on or off.
 */
public class ControlItemHistory {

	private int id;
	/**
	 * An int id of the same type as ControlItem's dbId. Nothing in this class enforces the link.
	 */
	private int controlItemDbId;
	private long mcuId;
	/**
	 * A long with no unit stated here. Every reader and writer must agree on one.
	 */
	private long time;
	private int sceneId;
	private boolean onOffValue;

	/**
	 * These state values are stored independently. A history row can hold them even when
	 * onOffValue is false.
	 */
	private boolean onOffValue2;
	private int thermostatValue;
	private int presetStatus;
	private int socketId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getControlItemDbId() {
		return controlItemDbId;
	}

	public void setControlItemDbId(int controlItemDbId) {
		this.controlItemDbId = controlItemDbId;
	}

	public long getMcuId() {
		return mcuId;
	}

	public void setMcuId(long mcuId) {
		this.mcuId = mcuId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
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

	public int getSocketId() {
		return socketId;
	}

	public void setSocketId(int socketId) {
		this.socketId = socketId;
	}
}
