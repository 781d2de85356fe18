package de.daltezo.casacontrolpremiumv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that can be made as tall as all its rows (setExpanded), so it can sit in
 * another scrolling view, and whose scrolling can be switched off while a grid inside it is
 * dragged.
 */
public class LockableExpandableListView extends ExpandableListView
{
	private boolean expanded;
	private boolean scrollingEnabled = true;

	public LockableExpandableListView(Context context)
	{
		super(context);
	}

	public LockableExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		requestLayout();
	}

	public void setScrollingEnabled(boolean enabled)
	{
		scrollingEnabled = enabled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// The largest AT_MOST height lets the list measure every row.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Taps still reach the rows; only the moves that would scroll are held back.
		if (!scrollingEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
