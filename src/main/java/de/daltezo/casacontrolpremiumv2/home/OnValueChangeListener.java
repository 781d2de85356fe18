/*
 * Callback that Events calls with the ControlItem whose value changed.
 */
package de.daltezo.casacontrolpremiumv2.home;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

/**
 * Observer
 */
public interface OnValueChangeListener {
    void onChange(ControlItem controlItem);
}
