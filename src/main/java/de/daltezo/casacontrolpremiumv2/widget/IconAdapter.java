/*
 * Feeds a grid with twenty-three fixed icon names and draws each one as an image whose resource id
 * comes from ShareUtils.getAndroidDrawable. The cell whose name matches the selected name gets a
 * highlight background. The selection comes from the constructor, or from the first icon when none
 * is given, and can be replaced with setSelectedName. New cells are made square, sized from the
 * screen width divided by the grid's column count.
 */
package de.daltezo.casacontrolpremiumv2.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class IconAdapter extends BaseAdapter
{
	private List<String> itemList;
	private String selectedName;
	private Activity activity;
	private GridView gridView;

	public IconAdapter(Activity activity, GridView gridView, String selectedName)
	{
		this.activity = activity;
		this.gridView = gridView;
		this.selectedName = selectedName;

		// The order of this list sets each icon's position, which getItemId also returns as its
		// id.
		itemList = new ArrayList<String>();
		itemList.add("icon_1");
		itemList.add("icon_2");
		itemList.add("icon_3");
		itemList.add("icon_4");
		itemList.add("icon_5");
		itemList.add("icon_6");
		itemList.add("icon_7");
		itemList.add("icon_8");
		itemList.add("icon_9");
		itemList.add("icon_10");
		itemList.add("icon_11");
		itemList.add("icon_12");
		itemList.add("icon_13");
		itemList.add("icon_14");
		itemList.add("icon_15");
		itemList.add("icon_16");
		itemList.add("icon_17");
		itemList.add("icon_18");
		itemList.add("icon_19");
		itemList.add("icon_20");
		itemList.add("icon_21");
		itemList.add("icon_22");
		itemList.add("icon_23");

		// A null or empty selection falls back to icon_1, so a cell is highlighted from the start.
		if (TextUtils.isEmpty(selectedName))
		{
			this.selectedName = itemList.get(0);
		}
	}
	
	public void setSelectedName(String selectedName)
	{
		this.selectedName = selectedName;
	}
	
	/**
	 * Getting number of columns using Grid View
	 */
	private int getNumColumnsCompact(GridView gridView)
	{
		int columns = 0;
		// GridView.getNumColumns only exists from API 11. Older versions estimate the count from
		// the grid width divided by the first child's measured width, for example 720 / 180 = 4.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			columns = getNumColumnsCompat11(gridView);
		}
		else
		{
			int children = gridView.getChildCount();
			if (children > 0)
			{
				int width = gridView.getChildAt(0).getMeasuredWidth();
				if (width > 0)
					columns = gridView.getWidth() / width;
			}
			// With no children, or a zero child width, the count is unknown and is reported as -1.
			if (columns <= 0)
				columns = -1;
		}
		return columns;
	}

	/**
	 * Keeping the API 11 call in its own method limits the TargetApi annotation to this one call.
	 */
	@TargetApi(11)
	private int getNumColumnsCompat11(GridView gridView)
	{
		return gridView.getNumColumns();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		CheckableLayout imageLayout;

		// Only freshly inflated cells are sized. Minimum width and height are both the screen
		// width divided by the columns, for example 1080 / 4 = 270 px. Recycled cells keep the
		// size they already have.
		if (convertView == null)
		{
			LayoutInflater li = activity.getLayoutInflater();
			View v = li.inflate(R.layout.checkable_icon_view, null);
			imageLayout = (CheckableLayout) v;
			assert v != null;
			imageView = (ImageView) v.findViewById(R.id.imageView);
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int itemWidth = width / getNumColumnsCompact(gridView);
			imageLayout.setMinimumWidth(itemWidth);
			imageLayout.setMinimumHeight(itemWidth);
		}
		else
		{
			imageLayout = (CheckableLayout) convertView;
			// This relies on the inflated layout holding the image view as its first child.
			imageView = (ImageView) imageLayout.getChildAt(0);
		}

		assert imageView != null;

		String name = itemList.get(position);
		int resImageId = ShareUtils.getAndroidDrawable(name);
		imageView.setImageResource(resImageId);
		imageView.setBackgroundResource(R.drawable.black);

		// The background is set on every bind because a recycled cell still carries the highlight
		// from its previous position.
		if (itemList.get(position).equals(selectedName))
		{
			imageLayout.setBackgroundResource(R.drawable.blue_sel);
		}
		else
		{
			imageLayout.setBackgroundResource(R.drawable.control_item_bg);
		}
		return imageLayout;
	}

	@Override
	public final int getCount()
	{
		return itemList.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return itemList.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

}
