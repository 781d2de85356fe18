/*
 * Stand-in for kankan's android-wheel (kankan.wheel.widget.adapters.AbstractWheelTextAdapter), which
 * no registry serves: a small replacement with only what this app uses.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a WheelView one view per item, showing getItemText(index): either a TextView made here, or
 * an inflated item layout whose text view (itemTextResource) gets the text.
 */
public abstract class AbstractWheelTextAdapter {

	/** No resource: the item view itself is the text view. */
	protected static final int NO_RESOURCE = 0;

	/** The item is a TextView made in code. */
	private static final int TEXT_VIEW_ITEM_RESOURCE = -1;

	private Context context;
	private LayoutInflater inflater;
	private int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	/**
	 * The id of the text view within the item layout.
	 */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * The view of item index, made anew when cachedView is null; null for an index out of range.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = cachedView;
		if (view == null) {
			view = itemResourceId == TEXT_VIEW_ITEM_RESOURCE ? newTextView() : inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView;
		if (itemTextResourceId == NO_RESOURCE) {
			textView = view instanceof TextView ? (TextView) view : null;
		} else {
			textView = (TextView) view.findViewById(itemTextResourceId);
		}
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
		}
		return view;
	}

	private TextView newTextView() {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		textView.setTextColor(0xFF585858);
		// setLines, not setSingleLine: a single-line TextView scrolls its text into place only when
		// attached to a window, and the wheel draws its items unattached.
		textView.setLines(1);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding / 3, padding, padding / 3);
		return textView;
	}
}
