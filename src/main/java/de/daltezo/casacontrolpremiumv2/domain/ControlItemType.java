package de.daltezo.casacontrolpremiumv2.domain;

/**
 * Enum which is used to determine which type of {@link ControlItem} is returned
 */
public enum ControlItemType {
	/**
	 * Constants are compared by identity; reordering them changes their ordinal() values.
	 */
	CONTROL_ITEM, HOME_ROOM_ITEM, DEVICE_ITEM, HOME_ALL_FAVORITE_ITEM, HOME_FAVORITE_ITEM
}
