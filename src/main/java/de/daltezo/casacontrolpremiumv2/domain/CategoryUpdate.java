package de.daltezo.casacontrolpremiumv2.domain;

/**
 * When the devices of one category of a smart home were last read (table category_update).
 */
public class CategoryUpdate {

	private int id;
	private int categoryId;
	private int smartHomeId;
	private long lastUpdated;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getSmartHomeId() {
		return smartHomeId;
	}

	public void setSmartHomeId(int smartHomeId) {
		this.smartHomeId = smartHomeId;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
