/*
 * Shows a popup that lists the given control items on a three-row wheel, each row with its name
 * and room icon, followed by an OK button. showAction inflates both rows into the inherited track
 * and opens the popup at the anchor. Pressing OK passes the wheel's current index to the inherited
 * item click listener and then dismisses the popup. The inner adapter reads the shared
 * controlItems list each time it draws, so wheel positions match list indices.
 */
package de.daltezo.casacontrolpremiumv2.ui.quick_action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class AddDeviceQuickAction extends QuickAction implements View.OnClickListener {

	private WheelView devices;
	private List<ControlItem> controlItems;
	
	public  AddDeviceQuickAction(Context context, List<ControlItem> controlItems) {
		super(context, 1);
		this.controlItems=controlItems;
	}
	
	public void showAction(View anchor){
		
		//create WheelView to display the devices
			View parent=mInflater.inflate(R.layout.wheel_view, null);
	        devices = (WheelView) parent.findViewById(R.id.hour);
		    devices.setVisibleItems(3);
	        devices.setViewAdapter(new DeviceSimpleAdapter(mContext));
	        mTrack.addView(parent);

		//create OK button
        parent=mInflater.inflate(R.layout.row_ok_button, null);
        Button button=(Button) parent.findViewById(R.id.button);
        button.setOnClickListener(this);
        mTrack.addView(parent);

        show(anchor);
		setAnimStyle(5);
	}


	@Override
	public void onClick(View v) {

		// With an empty list the wheel has nothing to select, so the callback is skipped, but OK
		// still dismisses the popup.
		if(!controlItems.isEmpty()){
			int pos=devices.getCurrentItem();
			// The wheel index is passed as the position, so the caller can look the device up in
			// the same list it passed to the constructor.
			this.mItemClickListener.onItemClick(this, pos, 0);
		}
		
		if(v.getId()==R.id.button){
			this.dismiss();
		}
	}
	
	private class DeviceSimpleAdapter extends AbstractWheelTextAdapter{

		protected DeviceSimpleAdapter(Context context) {
			// NO_RESOURCE means the layout is inflated without a separate text view id here; the
			// next line names the text view inside each row.
			super(context, R.layout.device_simple_item, NO_RESOURCE);
			setItemTextResource(R.id.country_name);
		}
		
		@Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        View view = super.getItem(index, cachedView, parent);
	        ControlItem controlItem=controlItems.get(index);
	        
	        ImageView img = (ImageView) view.findViewById(R.id.flag);
	        
	        // The room's resource name is turned into a drawable id by ShareUtils, so each row's
	        // icon shows the device's room.
	        img.setImageResource(ShareUtils.getAndroidDrawable(controlItem.getRoomItem().getResourceName()));

	        return view;
	    }

		@Override
		public int getItemsCount() {
			// This count sets how many rows the wheel offers, so it follows the list's current
			// size.
			return controlItems.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return controlItems.get(index).getName();
		}
		
	}

}
