/*
 * Plain holder for one schedule row, written and read through setters and getters. It neither
 * parses days or time nor fills timeItems from them.
 */
package de.daltezo.casacontrolpremiumv2.home;

import java.io.Serializable;
import java.util.List;

import de.daltezo.casacontrolpremiumv2.domain.TimeItem;

/**
 * A weekly thermostat schedule (table schedule).
 */
public class ScheduleItem implements Serializable {

	private long id;
	private String name;
	// week days, comma separated, 0 = Sunday
	private String days;
	// preset status of each of the 24 hours, comma separated
	private String time;
	private boolean onOffValue;
	private int dimmen;
	private int thermostatValue;
	private int presetStatus;
	// dbId of the thermostat
	private long controlItemId;
	/**
	 * Kept apart from the time string: setting one never updates the other, and this list is null
	 * until set. Serializing a ScheduleItem writes this list too, so its elements must be
	 * Serializable.
	 */
	private List<TimeItem> timeItems;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDays() {
		return days;
	}

	/**
	 * Example: Monday to Friday is "1,2,3,4,5", and a weekend-only schedule is "0,6".
	 */
	public void setDays(String days) {
		this.days = days;
	}

	public String getTime() {
		return time;
	}

	/**
	 * A full value holds 24 entries and so 23 commas; nothing here checks the count.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	public boolean isOnOffValue() {
		return onOffValue;
	}

	public void setOnOffValue(boolean onOffValue) {
		this.onOffValue = onOffValue;
	}

	public int getDimmen() {
		return dimmen;
	}

	public void setDimmen(int dimmen) {
		this.dimmen = dimmen;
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

	public long getControlItemId() {
		return controlItemId;
	}

	public void setControlItemId(long controlItemId) {
		this.controlItemId = controlItemId;
	}

	public List<TimeItem> getTimeItems() {
		return timeItems;
	}

	public void setTimeItems(List<TimeItem> timeItems) {
		this.timeItems = timeItems;
	}
}
