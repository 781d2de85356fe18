package de.daltezo.casacontrolpremiumv2.domain;

/**
 * Different types of monitorable items.
 */
public enum ItemType {
    /**
     * Plain constants with no fields; ordinal() follows declaration order.
     */
    RADIO_BTN, EDIT_TEXT, ON_OFF, SLIDER
}
