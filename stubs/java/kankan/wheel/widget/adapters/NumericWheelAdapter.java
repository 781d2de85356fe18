/*
 * Stand-in for kankan's android-wheel (kankan.wheel.widget.adapters.NumericWheelAdapter), which no
 * registry serves: a small replacement with only what this app uses.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The whole numbers from minValue to maxValue, both included, one wheel item each.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public CharSequence getItemText(int index) {
		return index >= 0 && index < getItemsCount() ? Integer.toString(minValue + index) : null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}
