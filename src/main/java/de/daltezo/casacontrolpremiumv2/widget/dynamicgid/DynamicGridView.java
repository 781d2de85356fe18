package de.daltezo.casacontrolpremiumv2.widget.dynamicgid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items can be reordered by dragging once startEditMode() was called (e.g. from
 * a long press). The dragged cell follows the finger; whenever it passes over another cell the
 * adapter's items are moved so the dragged item takes that place. Lifting the finger ends the drag
 * and tells the OnDropListener. Needs a BaseDynamicGridAdapter, whose column count it lays out.
 */
public class DynamicGridView extends GridView
{
	public interface OnDropListener
	{
		void onActionDrop();
	}

	private boolean expanded;
	private boolean editMode;
	private boolean wobbleInEditMode = true;
	private OnDropListener onDropListener;

	// The last touch point, so a drag can start where a long press is held.
	private int touchX;
	private int touchY;
	private boolean touching;

	// The position the dragged item takes now, INVALID_POSITION when nothing is dragged.
	private int dragPosition = INVALID_POSITION;
	private Bitmap hoverBitmap;
	private int hoverOffsetX;
	private int hoverOffsetY;

	public DynamicGridView(Context context)
	{
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Makes the grid as tall as all its rows, so it can sit in a scrolling view.
	 */
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		requestLayout();
	}

	public void setOnDropListener(OnDropListener onDropListener)
	{
		this.onDropListener = onDropListener;
	}

	/**
	 * Whether the cells rock to and fro while the grid is in edit mode.
	 */
	public void setWobbleInEditMode(boolean wobbleInEditMode)
	{
		this.wobbleInEditMode = wobbleInEditMode;
	}

	/**
	 * Lets the items be dragged. Called during a press, it picks up the item under the finger at
	 * once; otherwise the next press on an item picks it up.
	 */
	public void startEditMode()
	{
		editMode = true;
		if (wobbleInEditMode)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				RotateAnimation wobble = new RotateAnimation(-2, 2, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				wobble.setDuration(120);
				wobble.setRepeatMode(Animation.REVERSE);
				wobble.setRepeatCount(Animation.INFINITE);
				getChildAt(i).startAnimation(wobble);
			}
		}
		if (touching && dragPosition == INVALID_POSITION)
		{
			startDrag(pointToPosition(touchX, touchY));
		}
	}

	public void stopEditMode()
	{
		editMode = false;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).clearAnimation();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		if (adapter instanceof BaseDynamicGridAdapter)
		{
			setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// The largest AT_MOST height lets the grid measure every row.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();
		if (dragPosition != INVALID_POSITION)
		{
			// Cells are rebound after each move: only the dragged item's place stays empty.
			for (int i = 0; i < getChildCount(); i++)
			{
				getChildAt(i).setVisibility(getFirstVisiblePosition() + i == dragPosition ? INVISIBLE : VISIBLE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		touchX = (int) ev.getX();
		touchY = (int) ev.getY();
		int action = ev.getActionMasked();
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (editMode && dragPosition == INVALID_POSITION && ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			startDrag(pointToPosition(touchX, touchY));
		}
		// While dragging, all events come to onTouchEvent, even those over a cell's buttons.
		return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dragPosition == INVALID_POSITION)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				moveDrag();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (hoverBitmap != null)
		{
			canvas.drawBitmap(hoverBitmap, touchX - hoverOffsetX, touchY - hoverOffsetY, null);
		}
	}

	private void startDrag(int position)
	{
		View cell = getChildAt(position - getFirstVisiblePosition());
		if (position == INVALID_POSITION || cell == null)
		{
			return;
		}
		// A picture of the cell follows the finger while its own place stays empty.
		hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(hoverBitmap));
		hoverOffsetX = touchX - cell.getLeft();
		hoverOffsetY = touchY - cell.getTop();
		dragPosition = position;
		cell.setVisibility(INVISIBLE);
		// The page's ViewPager and scroll view leave the rest of this gesture to the grid.
		getParent().requestDisallowInterceptTouchEvent(true);
		cancelListTouch();
		invalidate();
	}

	private void moveDrag()
	{
		int target = pointToPosition(touchX, touchY);
		if (target != INVALID_POSITION && target != dragPosition)
		{
			((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, target);
			dragPosition = target;
		}
		invalidate();
	}

	private void endDrag()
	{
		dragPosition = INVALID_POSITION;
		hoverBitmap = null;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setVisibility(VISIBLE);
		}
		cancelListTouch();
		invalidate();
		if (onDropListener != null)
		{
			onDropListener.onActionDrop();
		}
	}

	/**
	 * The grid's own touch handling saw the press that started the drag (pressed cell, pending
	 * click); a cancel clears it so no click follows the drop.
	 */
	private void cancelListTouch()
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, touchX, touchY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
