/*
 * Lets the user set one thermostat in two steps within a single popup. The first menu offers
 * manual or automatic mode, as rows tagged with GateWayInfo objects that carry the label and an
 * option code. Manual clears the popup and shows a whole-degree wheel (5 to 30) and a half-degree
 * wheel with an OK button. Automatic lists four presets. Both paths write the thermostat value in
 * half degrees and a preset status to the ControlItem, call the listener with position 1, and
 * dismiss. mInsertPos is the track index where the next option row goes.
 */
package de.daltezo.casacontrolpremiumv2.ui.quick_action;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.CasaControlApplication;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.GateWayInfo;
import de.daltezo.casacontrolpremiumv2.ui.StringWheelAdapter;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TemperatureQuickAction extends QuickAction implements View.OnClickListener {

	private ControlItem controlItem;
	private WheelView mins;
	private WheelView hours;
    private StringWheelAdapter minsWheelAdapter;
	private NumericWheelAdapter hoursWheelAdapter;
	private String temperature;
	private int mChildPos,mInsertPos;
	private View anchor;
	
	public  TemperatureQuickAction(Context context, ControlItem controlItem) {
		super(context, 1);
		this.controlItem=controlItem;
	}
	
	public void showAction(View anchor){
		// The anchor is kept so onClick can reopen the popup at the same place when it switches to
		// the second menu.
		this.anchor=anchor;
		mChildPos=0;
		mInsertPos=0;
		
		
		List<GateWayInfo> firstInfos = new ArrayList<GateWayInfo>();

        Resources res = CasaControlApplication.getAppContext().getResources();
        GateWayInfo gateWayInfo = new GateWayInfo();

        // The encrypt-key field only carries the row label, and the state carries the option code
        // that onClick switches on: 1 for manual, 2 for automatic.
        gateWayInfo.setEncryptKey(res.getString(R.string.setting_mannual));
        gateWayInfo.setState(1);
        firstInfos.add(gateWayInfo);
        gateWayInfo = new GateWayInfo();

        gateWayInfo.setEncryptKey(res.getString(R.string.setting_auto));
        gateWayInfo.setState(2);
        firstInfos.add(gateWayInfo);
        
        for(GateWayInfo item:firstInfos){
            addActionItem(item);        	
        }
        
        
        show(anchor);
		setAnimStyle(5);
	}
	
	private void showTimeWheel(){
		
		// Removes the first menu's rows so that only the header, the wheels and the button remain.
		mTrack.removeAllViews();
		//create header text view
        View headerView=mInflater.inflate(R.layout.time_action_header, null);
        TextView textView=(TextView) headerView.findViewById(R.id.textView);
        textView.setText(CasaControlApplication.getAppContext().getResources().getString(R.string.setting_mannual));
        
		//create WheelView to display whole degrees from 5 to 30
		View parent=mInflater.inflate(R.layout.wheel_duble_view, null);
        hours = (WheelView) parent.findViewById(R.id.hour);
       	hoursWheelAdapter=new NumericWheelAdapter(mContext, 5, 30);
        hours.setViewAdapter(hoursWheelAdapter);
        
        // thermostat value is stored in half degrees
        int value=this.controlItem.getThermostatValue()/2;
        int index=0;
        for(int i=5 ; i<31 ;i++){
        	if(i==value){
        		break;
        	}
        	index++;
        }
    	hours.setCurrentItem(index);

        String[] items=new String []{"0","0.5"};
        
        mins = (WheelView) parent.findViewById(R.id.mins);
        minsWheelAdapter = new StringWheelAdapter(mContext, items);
        mins.setViewAdapter(minsWheelAdapter);

        // An odd half-degree count means a half degree, so 43 selects "0.5".
        mins.setCurrentItem(this.controlItem.getThermostatValue()%2==0?0:1);

        //create OK button
        View btnView=mInflater.inflate(R.layout.row_ok_button, null);
        Button button=(Button) btnView.findViewById(R.id.button);
        button.setOnClickListener(this);

        //add views to the track
        mTrack.addView(headerView);
        mTrack.addView(parent);
        mTrack.addView(btnView);

        
        
        show(anchor);
		setAnimStyle(5);

	}
	
	public void showPresetStatusList(View anchor){

		mChildPos=0;
		mInsertPos=0;		
		mTrack.removeAllViews();
		
		//create header text view
        View parent=mInflater.inflate(R.layout.time_action_header, null);
        TextView textView=(TextView) parent.findViewById(R.id.textView);
        Resources res = CasaControlApplication.getAppContext().getResources();
        textView.setText(res.getString(R.string.setting_auto));
        
        List<GateWayInfo> secondInfos = new ArrayList<GateWayInfo>();
        GateWayInfo gateWayInfo = new GateWayInfo();

        gateWayInfo.setEncryptKey(res.getString(R.string.setting_comfort));
        gateWayInfo.setState(3);
        secondInfos.add(gateWayInfo);
        gateWayInfo = new GateWayInfo();

        gateWayInfo.setEncryptKey(res.getString(R.string.setting_semi_comfort));
        gateWayInfo.setState(4);
        secondInfos.add(gateWayInfo);
        gateWayInfo = new GateWayInfo();

        gateWayInfo.setEncryptKey(res.getString(R.string.setting_economic));
        gateWayInfo.setState(5);
        secondInfos.add(gateWayInfo);
        gateWayInfo = new GateWayInfo();

        gateWayInfo.setEncryptKey(res.getString(R.string.setting_anti_frozen));
        gateWayInfo.setState(6);
        secondInfos.add(gateWayInfo);

        // The header sits at index 0, so option rows are inserted after it.
        mChildPos++;
        mInsertPos++;
        
        mTrack.addView(parent);
  
        for(GateWayInfo item:secondInfos){
            addActionItem(item);        	
        }

        show(anchor);
		setAnimStyle(5);
		
	}
	
	
	private void addActionItem(GateWayInfo info){
		View parent=mInflater.inflate(R.layout.time_action, null);
		TextView textView=(TextView) parent.findViewById(R.id.textView);
		textView.setText(info.getEncryptKey());
		parent.setOnClickListener(this);
		parent.setTag(info);
		parent.setFocusable(true);
		parent.setClickable(true);

		// Inserting at mInsertPos instead of appending keeps the rows in list order after any
		// header.
		mTrack.addView(parent, mInsertPos);

		mChildPos++;
		mInsertPos++;
	}

	
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.button){
			temperature="5";
			String leftItem = String.valueOf(hoursWheelAdapter.getItemText(hours.getCurrentItem()));
			// The half-degree wheel becomes the decimal digit, so index 1 becomes "5".
			String rightItem=mins.getCurrentItem()==0?"0":"5";
			// Index 25 is 30 degrees, the top of the wheel, so the decimal is forced to 0 and the
			// value cannot go past 30.0.
			rightItem=hours.getCurrentItem()==25?"0":rightItem;
			temperature=leftItem+"."+rightItem;
			Double temp = Double.valueOf(this.temperature);
			
			// Doubling converts back to half-degree units: hours index 16 with mins index 1 gives
			// "21.5", which is stored as 43.
			this.controlItem.setThermostatValue((int)(temp*2));
			this.controlItem.setPresetStatus(DeviceUtils.getTermostatPresetByTemperature(temp));
			
			this.mItemClickListener.onItemClick(this, 1, 0);
			this.dismiss();
		}else{
			GateWayInfo info=(GateWayInfo) v.getTag();
			switch(info.getState()){
				case 1:
					// The popup is dismissed and then reopened with new content at the stored
					// anchor.
					dismiss();
					showTimeWheel();
					break;
				case 2:
					dismiss();
					showPresetStatusList(anchor);
					break;
				default:
					// Codes 3 to 6 are mapped to a preset, and DeviceUtils gives that preset's
					// temperature as a string, which is doubled into half-degree units.
					int presetStatus = DeviceUtils.getTempPreset(info.getState());
                    temperature = DeviceUtils.getTemperatureForPreset(presetStatus);
					
					controlItem.setPresetStatus(presetStatus);
					controlItem.setThermostatValue((int)(Double.valueOf(temperature) * 2));
					
					this.mItemClickListener.onItemClick(this, 1, 0);
					this.dismiss();
					break;
			}
		}
		
		
	}
	
	/**
	 * Returns null until a choice has set the temperature.
	 */
	public String getTemperature(){
		return this.temperature;
	}

}
