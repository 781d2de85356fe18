/*
 * Supplies ImageItemView cells for a GridView, one per drawable resource id in the list. getView
 * inflates a cell only when none is recycled, then on each call stamps it with its position, the
 * owning grid and a non-empty flag before showing the image for that position.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import de.daltezo.casacontrolpremiumv2.widget.ImageItemView;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends ArrayAdapter<Integer> {
    /**
     * Set to the parent of the latest getView call and handed to each cell as its grid.
     */
    public ViewGroup mParentView = null;
    
    private Context mContext;
    private int layoutResourceId;
    private List<Integer> data = new ArrayList<>();
    private View.OnLongClickListener longClickListener;

    public ImageGridAdapter(Context context, int layoutResourceId, List<Integer> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.data = data;
    }

    /**
     * Same as the other constructor but also keeps a long-click listener.
     */
    public ImageGridAdapter(Context context, View.OnLongClickListener longClickListener, int layoutResourceId, List<Integer> imageList) {
        super(context, layoutResourceId, imageList);
        this.mContext = context;
        this.longClickListener = longClickListener;
        this.layoutResourceId = layoutResourceId;
        this.data = imageList;
    }



    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        this.mParentView = parent;
        ImageItemView imageItemView = (ImageItemView) convertView;

        if (imageItemView == null) {
            // The context is cast to Activity, so this adapter must be created with an Activity
            // context.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            imageItemView = (ImageItemView) inflater.inflate(layoutResourceId, parent, false);
            imageItemView.init();
        }
        imageItemView.mCellNumber = position;
        // The cast requires the parent to be a GridView; any other container throws
        // ClassCastException.
        imageItemView.mGrid = (GridView) mParentView;
        imageItemView.mEmpty = false;
        // The list holds resource ids, so position 3 shows the drawable whose id is data.get(3).
        int imageResId = data.get(position);
        imageItemView.initView(imageResId);
        return imageItemView;
    }

}
