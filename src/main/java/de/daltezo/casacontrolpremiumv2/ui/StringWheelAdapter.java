/*
 * Wheel adapter that shows a fixed array of strings as wheel items, using the digits 0 to 9 when
 * no array is given.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.content.Context;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class StringWheelAdapter  extends AbstractWheelTextAdapter {
    public static final String[] DEFAULT_VALUE = {
            "0", "1", "2", "3", "4",
            "5", "6", "7", "8", "9"
    };

    private String[] numbers;

    public StringWheelAdapter(Context context) {
        this(context, DEFAULT_VALUE);
    }

    public StringWheelAdapter(Context context, String[] numbers) {
        super(context);
        this.numbers = numbers;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index outside 0 to length minus one yields null instead of throwing.
        return index >= 0 && index < getItemsCount() ? String.valueOf(numbers[index]) : null;
    }

    @Override
    public int getItemsCount() {
        return numbers.length;
    }
}
