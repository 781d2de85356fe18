package de.daltezo.casacontrolpremiumv2.home;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.widget.ControlItemView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Observable
 */
public class Events {
    /**
     * Single shared instance; listeners stay registered until their view loses its parent or is
     * no longer used, since only weak references to them are kept.
     */
    private static Events ourInstance = new Events();

    LinkedList<WeakReference<OnValueChangeListener>> valueChangeListeners = new LinkedList<>();

    private Events() {
    }

    public static Events getInstance() {
        return ourInstance;
    }

    public void addOnValueChangeListener(Integer id, OnValueChangeListener listener) {
        valueChangeListeners.add(new WeakReference<>(listener));
    }

    public void onChangeValue(ControlItem controlItem) {
        Iterator<WeakReference<OnValueChangeListener>> itr = valueChangeListeners.iterator();
        while (itr.hasNext()) {
            OnValueChangeListener listener = itr.next().get();
            // Every registered listener must be a ControlItemView, or this cast throws.
            ControlItemView controlItemView = (ControlItemView) listener;
            if (controlItemView != null && controlItemView.getParent() != null) {
                listener.onChange(controlItem);
            } else {
                // The control was removed or collected
                itr.remove();
            }
        }
    }
}
