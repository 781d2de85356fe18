/*
 * Grid cell frame that shows one drawable resource and ignores long clicks while it is marked
 * empty. Call init once the child views exist, so it can find the image view. initView depends on
 * that view being found, because it sets the given resource on it.
 */
package de.daltezo.casacontrolpremiumv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import de.daltezo.casacontrolpremiumv2.R;

public class ImageItemView extends FrameLayout
{
	/**
	 * Starts true, so long clicks stay blocked until a caller clears this flag.
	 */
	public boolean mEmpty = true;
	public int mCellNumber = -1;
	public GridView mGrid;
	private ImageView imageView;
	private Integer item;

	public boolean isEmpty()
	{
		return mEmpty;
	}

	public ImageItemView(Context context)
	{
		super(context);
	}

	public ImageItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performLongClick()
	{
		// do not allow long click on empty cells
		return !mEmpty && super.performLongClick();
	}

	public void init()
	{
		imageView = (ImageView) findViewById(R.id.imageView);
	}

	public void initView(Integer item)
	{
		this.item = item;
		imageView.setImageResource(item);
	}
}
