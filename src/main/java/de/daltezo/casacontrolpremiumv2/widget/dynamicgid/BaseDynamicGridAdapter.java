package de.daltezo.casacontrolpremiumv2.widget.dynamicgid;

import android.content.Context;
import android.widget.BaseAdapter;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a DynamicGridView. It keeps its own copy of the items, which a drag in the grid
 * reorders; getItems() gives them in that order. Subclasses write getView.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter
{
	private final List<ControlItem> items = new ArrayList<ControlItem>();
	private final int columnCount;

	/**
	 * @param columnCount the number of columns the grid lays the items out in
	 */
	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount)
	{
		for (Object item : items)
		{
			this.items.add((ControlItem) item);
		}
		this.columnCount = columnCount;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The items in their current order, as the user last dragged them.
	 */
	public List<ControlItem> getItems()
	{
		return items;
	}

	int getColumnCount()
	{
		return columnCount;
	}

	/**
	 * Moves the item at from to position to, shifting the items between by one.
	 */
	void reorderItems(int from, int to)
	{
		items.add(to, items.remove(from));
		notifyDataSetChanged();
	}
}
