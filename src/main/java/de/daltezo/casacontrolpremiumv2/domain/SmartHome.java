/*
 * Plain holder of a gateway's settings and access data, changed only through setters; no field is
 * checked or derived from another. The two lists start empty. The other reference fields stay
 * null, and the numeric and boolean fields stay 0 or false, until set. Being Serializable, it can
 * be written out whole, lists included, as long as their elements are Serializable too.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A gateway (smart home) with its access data, as stored in the device table.
 */
public class SmartHome implements Serializable {

	private int id;
	private String name;
	private String username;
	private String password;
	private String ipAddress;
	private String autoIpAddress;
	private String gatewayId;
	private String encryptKey;
	private int state;
	/**
	 * False until set; nothing here keeps just one home selected among several.
	 */
	private boolean selected;
	private String serialNumber;
	// 云端ID
	private String smartHomeUUID;
	private String longSerialNumber;
	private String manufactureNumber;
	/**
	 * Left at 0 until set; the class does not fill it in when other fields change.
	 */
	private long lastUpdate;
	// rooms with their devices, as the cloud returns them
	private List<ControlItem> roomItems = new ArrayList<ControlItem>();
	// registration ids of the mobile devices known to the cloud
	private List<String> deviceTokens = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getAutoIpAddress() {
		return autoIpAddress;
	}

	public void setAutoIpAddress(String autoIpAddress) {
		this.autoIpAddress = autoIpAddress;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSmartHomeUUID() {
		return smartHomeUUID;
	}

	public void setSmartHomeUUID(String smartHomeUUID) {
		this.smartHomeUUID = smartHomeUUID;
	}

	public String getLongSerialNumber() {
		return longSerialNumber;
	}

	public void setLongSerialNumber(String longSerialNumber) {
		this.longSerialNumber = longSerialNumber;
	}

	public String getManufactureNumber() {
		return manufactureNumber;
	}

	public void setManufactureNumber(String manufactureNumber) {
		this.manufactureNumber = manufactureNumber;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Returns the live list, not a copy, so items a caller adds here become part of this home.
	 */
	public List<ControlItem> getRoomItems() {
		return roomItems;
	}

	/**
	 * Replaces the list reference outright. Passing null undoes the empty-list default, so
	 * getRoomItems may then return null.
	 */
	public void setRoomItems(List<ControlItem> roomItems) {
		this.roomItems = roomItems;
	}

	public List<String> getDeviceTokens() {
		return deviceTokens;
	}

	/**
	 * As with setRoomItems, a null argument makes getDeviceTokens return null.
	 */
	public void setDeviceTokens(List<String> deviceTokens) {
		this.deviceTokens = deviceTokens;
	}
}
