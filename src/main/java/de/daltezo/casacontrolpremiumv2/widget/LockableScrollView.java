package de.daltezo.casacontrolpremiumv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off, e.g. while a grid inside it is dragged.
 */
public class LockableScrollView extends ScrollView
{
	private boolean scrollingEnabled = true;

	public LockableScrollView(Context context)
	{
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled)
	{
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While locked the gestures stay with the children.
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return scrollingEnabled && super.onTouchEvent(ev);
	}
}
