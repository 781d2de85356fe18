/*
 * Stand-in for kankan's android-wheel (kankan.wheel.widget.WheelView), which no registry serves:
 * a small replacement with only what this app uses.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel: it shows its adapter's items one under another with the current item in the
 * marked middle row. Dragging moves the items, and the item that comes nearest the middle becomes
 * the current one; a fling goes on turning the wheel until it slows down. The wheel stops at its
 * first and last items.
 */
public class WheelView extends View {

	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int DEF_ITEM_HEIGHT_DP = 40;

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private int currentItem;

	// How far, in pixels, the items are moved down from their resting place.
	private int scrollingOffset;
	private int itemHeight;

	// The adapter's item views by index; those around the current item are laid out in itemsLayout.
	private final SparseArray<View> itemViews = new SparseArray<View>();
	private LinearLayout itemsLayout;
	private int firstItem;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int lastTouchY;
	private int lastScrollerY;
	private final Paint paint = new Paint();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
	}

	/**
	 * How many item rows the wheel is tall.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemViews.clear();
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item; an index outside the adapter's items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		scroller.forceFinished(true);
		currentItem = index;
		scrollingOffset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		buildItems();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		itemsLayout.measure(unspecified, unspecified);
		itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
		if (itemHeight <= 0) {
			itemHeight = (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		}
		int width = itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;

		if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
			buildItems();
			itemsLayout.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemsLayout.layout(0, 0, right - left, itemsLayout.getMeasuredHeight());

			canvas.save();
			canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
			View current = itemsLayout.getChildAt(currentItem - firstItem);
			canvas.translate(left, centerTop + scrollingOffset - current.getTop());
			itemsLayout.draw(canvas);
			canvas.restore();
		}

		// the middle row, which holds the current item
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x22000000);
		canvas.drawRect(left, centerTop, right, centerTop + itemHeight, paint);
		paint.setColor(0xFF888888);
		canvas.drawLine(left, centerTop, right, centerTop, paint);
		canvas.drawLine(left, centerTop + itemHeight, right, centerTop + itemHeight, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				lastTouchY = (int) event.getY();
				// A scrolling parent must not take the drag away from the wheel.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				scroll(y - lastTouchY);
				lastTouchY = y;
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
					lastScrollerY = 0;
					scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				} else {
					scrollingOffset = 0;
				}
				releaseVelocityTracker();
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				scrollingOffset = 0;
				releaseVelocityTracker();
				invalidate();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (viewAdapter != null && scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scroll(y - lastScrollerY);
			lastScrollerY = y;
			if (scroller.isFinished()) {
				scrollingOffset = 0;
			}
			postInvalidate();
		}
	}

	/**
	 * Moves the items down by dy pixels (up when negative). The item that comes nearest the middle
	 * row becomes the current one; at the first and last items the wheel stops.
	 */
	private void scroll(int dy) {
		int count = viewAdapter.getItemsCount();
		scrollingOffset += dy;
		int target = currentItem - Math.round((float) scrollingOffset / itemHeight);
		target = Math.max(0, Math.min(count - 1, target));
		scrollingOffset -= (currentItem - target) * itemHeight;
		currentItem = target;
		if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
			scroller.forceFinished(true);
		}
		invalidate();
	}

	private void releaseVelocityTracker() {
		velocityTracker.recycle();
		velocityTracker = null;
	}

	/**
	 * Puts the item views from one more than half the visible rows above the current item to as
	 * many below it into itemsLayout.
	 */
	private void buildItems() {
		itemsLayout.removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int half = visibleItems / 2 + 1;
		firstItem = Math.max(0, currentItem - half);
		int lastItem = Math.min(viewAdapter.getItemsCount() - 1, currentItem + half);
		for (int i = firstItem; i <= lastItem; i++) {
			View view = itemViews.get(i);
			if (view == null) {
				view = viewAdapter.getItem(i, null, itemsLayout);
				itemViews.put(i, view);
			}
			itemsLayout.addView(view);
		}
	}
}
