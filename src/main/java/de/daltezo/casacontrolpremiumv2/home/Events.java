package de.daltezo.casacontrolpremiumv2.home;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Observable
 */
public class Events {
    /**
     * Single shared instance; listeners stay registered until their view loses its parent.
     */
    private static Events ourInstance = new Events();

    LinkedList<OnValueChangeListener> valueChangeListeners = new LinkedList<>();

    private Events() {
    }

    public static Events getInstance() {
        return ourInstance;
    }

    public void addOnValueChangeListener(Integer id, OnValueChangeListener listener) {
        valueChangeListeners.add(listener);
    }

    public void onChangeValue(ControlItem controlItem) {
        Iterator<OnValueChangeListener> itr = valueChangeListeners.iterator();
        while (itr.hasNext()) {
            OnValueChangeListener listener = itr.next();
            // Every registered listener must be a ControlItemView, or this cast throws.
            ControlItemView controlItemView = (ControlItemView) listener;
            if (controlItemView.getParent() != null) {
                listener.onChange(controlItem);
            } else {
                // The control was removed
                itr.remove();
            }
        }
    }
}
