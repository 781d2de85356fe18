package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An interaction: when one device (controlItem) changes, the devices in controlItems are set.
 */
public class Interaction implements Serializable {

	// null until the interaction is stored
	private Integer id;
	private String name;
	// id of the smart home the interaction belongs to
	private long mcuId;
	private boolean active;
	// icon name such as icon_3
	private String resourceName;
	// the "when" device
	private ControlItem controlItem;
	// the "then" devices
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

	public ControlItem getControlItem() {
		return controlItem;
	}

	public void setControlItem(ControlItem controlItem) {
		this.controlItem = controlItem;
	}

	public List<ControlItem> getControlItems() {
		return controlItems;
	}

	public void setControlItems(List<ControlItem> controlItems) {
		this.controlItems = controlItems;
	}
}
