/*
 * Plain holder read and written only through its getters and setters. Nothing is computed or
 * checked, and no list is created here, so each of the three lists and categoryUpdate stay null
 * until their setters run.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.util.List;

import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;

/**
 * A group row of the expandable lists: a title and icon with the items shown under it.
 */
public class Category {

	private int id;
	private String name;
	// 图标ID
	private int ivIcon;
	private List<ControlItem> controlItems;
	private List<SmartHome> smartHomeList;
	private List<ScheduleItem> scheduleItems;
	/**
	 * Null until set. When present, it tells when this category's devices were last read for one
	 * smart home.
	 */
	private CategoryUpdate categoryUpdate;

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

	public int getIvIcon() {
		return ivIcon;
	}

	public void setIvIcon(int ivIcon) {
		this.ivIcon = ivIcon;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes items changes this
	 * category.
	 */
	public List<ControlItem> getControlItems() {
		return controlItems;
	}

	public void setControlItems(List<ControlItem> controlItems) {
		this.controlItems = controlItems;
	}

	public List<SmartHome> getSmartHomeList() {
		return smartHomeList;
	}

	public void setSmartHomeList(List<SmartHome> smartHomeList) {
		this.smartHomeList = smartHomeList;
	}

	public List<ScheduleItem> getScheduleItems() {
		return scheduleItems;
	}

	public void setScheduleItems(List<ScheduleItem> scheduleItems) {
		this.scheduleItems = scheduleItems;
	}

	public CategoryUpdate getCategoryUpdate() {
		return categoryUpdate;
	}

	public void setCategoryUpdate(CategoryUpdate categoryUpdate) {
		this.categoryUpdate = categoryUpdate;
	}
}
