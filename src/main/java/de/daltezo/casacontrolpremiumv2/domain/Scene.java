package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene: a named set of devices with the states they are switched to.
 * 场景
 */
public class Scene implements Serializable {

	// null until the scene is stored
	private Integer id;
	private String name;
	// id of the smart home the scene belongs to
	private long mcuId;
	private boolean active;
	// icon name such as icon_3
	private String resourceName;
	private List<ControlItem> controlItems = new ArrayList<ControlItem>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getMcuId() {
		return mcuId;
	}

	public void setMcuId(long mcuId) {
		this.mcuId = mcuId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public List<ControlItem> getControlItems() {
		return controlItems;
	}

	public void setControlItems(List<ControlItem> controlItems) {
		this.controlItems = controlItems;
	}
}
