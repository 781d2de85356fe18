package de.daltezo.casacontrolpremiumv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Root of an icon grid cell that can be checked; the checked state is passed on as the
 * state_checked drawable state of the cell and its children.
 */
public class CheckableLayout extends FrameLayout implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public CheckableLayout(Context context)
	{
		super(context);
	}

	public CheckableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked)
	{
		if (this.checked != checked)
		{
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
		{
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
