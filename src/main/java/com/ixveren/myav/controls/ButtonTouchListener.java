/*
 * Drives a light-style button: a tap switches power for every device row listed in indices, and a
 * held press keeps stepping their level up or down. onTouch starts a Handler that reposts the
 * repeater every currentDelay ms, but the repeater only steps once onLongClick has set
 * longPressed. On release, onTouch stops the handler and flips the view tag between "D" and "U",
 * so the next hold goes the other way. Both paths read and write the shared rows in
 * SharedState.deviceList, using column 6 for the level and column 7 for the power state, and
 * repaint the gauge with id viewId.
 */
package com.ixveren.myav.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.net.CommandSender;

import java.util.Date;
import java.util.List;

public class ButtonTouchListener implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener{
	String tag = "";
	String code = "";
	String label = "";
	int index=999;
	int viewId;
	int commandId=9999;
	int stateIndex=999;
	Context context;
	int holdDelay=0;
	List<Integer>indices;
	private Handler handler;
	/**
	 * Period of the repeater in ms. It is copied from holdDelay on every touch event and zeroed on
	 * release, and the repeater does nothing while it is 0.
	 */
	int currentDelay=0;
	View view=null;
	/**
	 * Set by onLongClick and cleared at the end of onClick. Because onLongClick returns false, the
	 * platform still delivers onClick on release, and this flag is what stops a hold from also
	 * toggling power.
	 */
	public boolean longPressed=false;
	public ButtonTouchListener(Context context,String Label, int Index,String Code,String Tag,String description,String label,int CommandId,int StateIndex,String kind,int ViewId,int HoldDelay,List<Integer>indices) {
		this.index=Index;
		this.context=context;
		this.code=Code;
		this.commandId=CommandId;
		this.holdDelay=HoldDelay;
		this.label=label;
		this.viewId=ViewId;
		this.stateIndex=StateIndex;
		this.indices=indices;
	}
	@Override
	public void onClick(View v) {
		System.out.println("JSONtagCLICK="+tag+" longclick="+longPressed+index+" code"+code+" delay="+currentDelay);
		tag = (String) v.getTag();
		if(tag!=null){
			if (!longPressed) {
				Boolean devicePowerState=(Boolean.parseBoolean(SharedState.deviceList.get(stateIndex).get(7)));
				for(int i=0;i<indices.size();i++){
					System.out.println("HUE====="+String.valueOf(indices.get(i))+" tag="+tag);
					List<String>deviceSettings=SharedState.deviceList.get(indices.get(i));
					String postJson=(String)deviceSettings.get(19);
					int deviceID=Integer.parseInt(deviceSettings.get(2));
					int deviceIDindex=Integer.parseInt((String)deviceSettings.get(14));
					Boolean hasReply=false;
					Boolean powerOn=false;
					String lightImage;
					if(!devicePowerState){ 
						System.out.println("HUE====="+"on"+String.valueOf(indices.get(i)));
						// The on command text is column 17, wrapped in the device type's prefix
						// and suffix from MyAV.devices[deviceID][5] and [6]; the off branch uses
						// column 18 the same way.
						CommandSender.sendCommand(context,MyAV.devices[deviceID][5]+deviceSettings.get(17)+MyAV.devices[deviceID][6], deviceID, (String)deviceSettings.get(17),commandId,v,null);
						powerOn=true;
						lightImage="lighton";}
					else{lightImage="lightoff";
					CommandSender.sendCommand(context,MyAV.devices[deviceID][5]+deviceSettings.get(18)+MyAV.devices[deviceID][6], deviceID, (String)deviceSettings.get(18),commandId,v,null);
					}
					View grandparent=(View) v.getParent().getParent();
					if(grandparent!=null){
						View gauge=grandparent.findViewById(viewId);
						if(gauge!=null){
							Bitmap powerImage=MyAV.loadBitmap(lightImage,MyAV.resourcePath+"images/"+lightImage+".png");
							BitmapDrawable bitmapDrawable = new BitmapDrawable(powerImage);
							float alpha=1;
							if(powerOn){
								int brightness=Integer.parseInt((String) deviceSettings.get(6));
								String hue=(String)deviceSettings.get(8);
								int outputColour=Color.parseColor("#FFFFFF");
								if(hue!=null){
									String saturation=(String)deviceSettings.get(9);										
									if(saturation==null){saturation="1";}
									float h=Integer.parseInt(hue);
									int hueRange=360;
									if(deviceSettings.get(23)!=null){hueRange=Integer.parseInt((String)deviceSettings.get(23));}
									// The hue is scaled to degrees by the device's range in column
									// 23, which defaults to 360: a hue of 32768 with a range of
									// 65535 gives about 180 degrees.
									float hueDegrees=((h/hueRange)*360);
									// Column 9 is used for both saturation and value; when it is
									// unset, "1" gives full saturation and brightness.
									outputColour= Color.HSVToColor(new float[] { hueDegrees,Integer.parseInt(saturation),	Integer.parseInt(saturation)});
								}
								System.out.println("HUE===="+"powerstat="+powerOn+" outputcolour"+outputColour+" alpha="+alpha);
								if(powerOn){
								// Brightness in column 6 is taken as 0..255 and becomes the gauge
								// alpha, floored at 0.3 so the icon stays visible: 51 gives 0.2,
								// which is raised to 0.3.
								alpha=((float)brightness/255);											
								if(alpha<.3){alpha=(float) .3;}									
								}else{
									outputColour=Color.parseColor("#FFFFFF");
									alpha=(float) 1;
								}
								System.out.println("HUE===="+"powerstat="+powerOn+" outputcolour"+outputColour+" alpha="+alpha);
								bitmapDrawable.setColorFilter(outputColour,PorterDuff.Mode.MULTIPLY);
							}
							if(bitmapDrawable!=null){
								gauge.setBackgroundDrawable(bitmapDrawable);
							}
							gauge.setAlpha(alpha);
						}}
					deviceSettings.set(7, ""+powerOn);
					SharedState.deviceList.set(indices.get(i), deviceSettings);
				}}
		}
		longPressed=false;
	}
	@Override
	public boolean onLongClick(View v) {
		view=v;
		longPressed=true;
		System.out.println("JSONtag="+"long click"+tag+" "+index+" code"+code+" delay="+currentDelay);
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		view=v;
		tag = (String) v.getTag();
		currentDelay=holdDelay;
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("JSONDOWN");
			SharedState.runState=10;
			// a press while the repeater runs stops it
			if (handler != null) {
				handler.removeCallbacks(repeater);
				handler = null;
			} else {
				// Posting at once runs the repeater immediately. Until onLongClick sets
				// longPressed it only reschedules itself, so a short tap sends nothing from here.
				handler = new Handler();
				handler.post(repeater);	
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			SharedState.runState=11;
			if (handler != null) {
				handler.removeCallbacks(repeater);	
			}
			currentDelay=0;	
			v.setAlpha(1);
			handler = null;	
			// Flipping the tag on every release alternates the direction of the next hold: a
			// button tagged "D" steps down, and after release it becomes "U".
			if(tag.equals("D")){v.setTag("U");}else{v.setTag("D");}
			break;
		case MotionEvent.ACTION_UP:	
			SharedState.runState=11;
			if (handler != null) {
				handler.removeCallbacks(repeater);
			}
			currentDelay=0;	
			v.setAlpha(1);
			handler = null;
			if(tag.equals("D")){v.setTag("U");}else{v.setTag("D");}
			break;
		case MotionEvent.ACTION_CANCEL:
			SharedState.runState=11;
			if (handler != null) {
				handler.removeCallbacks(repeater);
			}
			currentDelay=0;
			v.setAlpha(1);
			handler = null;
			if(tag.equals("D")){v.setTag("U");}else{v.setTag("D");}
			break;		
		case MotionEvent.ACTION_MOVE:	
			break;	

		}
		return false;
	}
	// While the button is held, steps the level up or down (tag "U"/"D") every currentDelay ms.
	Runnable repeater = new Runnable(){
		public void run()
		{
			// Steps only during a hold with a nonzero period; otherwise it falls through to the
			// reschedule at the end.
			if ((currentDelay != 0) && (longPressed)) {
				for(int i=0;i<indices.size();i++){
					List<String>deviceSettings=SharedState.deviceList.get(indices.get(i));
					String postJson=(String)deviceSettings.get(19);
					int deviceID=Integer.parseInt((String)deviceSettings.get(2));
					int deviceIDindex=Integer.parseInt((String)deviceSettings.get(14));
					String commstring=code;
					// Column 20 holds the down command and column 19 the up command; any tag other
					// than "D" steps up.
					if(tag.equals("D")){commstring=(String)deviceSettings.get(20);}else{commstring=(String)deviceSettings.get(19);}
					Boolean defaultResponse=false;
					SharedState.lastSeen=new Date().getTime();
					int sentOn=0;
					int value=0;;
					int max=100;
					Boolean isOn=true;;
					// A command with the level placeholder splits on ¬% into a prefix,
					// "step,min,max" and a suffix. With "L¬%10,0,100¬%;", a level of 95 stepped up
					// gives 105, clamped to 100, and "L100;" is sent.
					if(commstring.contains("\u00ac%")){
						String[] commandParse=commstring.split("\u00ac%");
						String[] details=commandParse[1].split(",");
						isOn=Boolean.parseBoolean((String)deviceSettings.get(7));
						if(isOn==false){
							isOn=true;																				
							// A step on a device marked off first sends its on command from column
							// 17, so holding the button also powers the light.
							CommandSender.sendCommand(context,MyAV.devices[deviceID][5]+deviceSettings.get(17)+MyAV.devices[deviceID][6], deviceID, (String)deviceSettings.get(17),commandId,view,null);
							sentOn=1;
						}
						String existingLevel=(String)deviceSettings.get(6);
						int min=Integer.parseInt(details[1]);
						max=Integer.parseInt(details[2]);
						if(existingLevel==null){
							value=50; // an unset level starts at the default, stored below
						}else{
							if(tag.equals("D")){
								value=Integer.parseInt(existingLevel)-Integer.parseInt(details[0]);	
							}else{
								value=Integer.parseInt(existingLevel)+Integer.parseInt(details[0]);		
							}
							// Only the bound in the direction of travel is applied: a down step
							// clamps at min, and an up step clamps at max.
							if(tag.equals("D")){
								if(value<min){value=min;}
							}else{
								if(value>max){value=max;}
							}
						}
						deviceSettings.set(6, ""+value);
						deviceSettings.set(7, ""+isOn);
						SharedState.deviceList.set(indices.get(i), deviceSettings);
						commstring=commandParse[0]+value+commandParse[2];
					}
					// Without the placeholder the command is sent unchanged and value stays 0, so
					// the label shows 0 and the gauge alpha falls to the 0.2 floor.
					CommandSender.sendCommand(context,MyAV.devices[deviceID][5]+commstring+MyAV.devices[deviceID][6], deviceID, commstring,commandId,view,null);
					View grandparent=(View) view.getParent().getParent();
					if(grandparent!=null){
						// The level label is expected at id viewId-1, next to the gauge at viewId,
						// both under the button's grandparent.
						TextView levelText=(TextView)grandparent.findViewById((viewId-1));
						if(levelText!=null){
							levelText.setText(""+value);
							View gauge=(View)grandparent.findViewById(viewId);
							if(gauge!=null){
								Bitmap powerImage=null; BitmapDrawable bitmapDrawable =null;
								if(sentOn==1){
									powerImage=MyAV.loadBitmap("lighton",MyAV.resourcePath+"images/lighton.png");
									bitmapDrawable = new BitmapDrawable(powerImage);}else{
										powerImage=MyAV.loadBitmap("lighton",MyAV.resourcePath+"images/lighton.png");
										bitmapDrawable = new BitmapDrawable(powerImage);
									}							
	
								if(bitmapDrawable!=null){
									gauge.setBackgroundDrawable(bitmapDrawable);
								}
								
								// Alpha is the level as a fraction of max, floored at 0.2: a level
								// of 40 with a max of 100 gives 0.4.
								float alpha=(float) value/max;
								if(alpha<.2){
									alpha=(float) .2;
								}
								
								gauge.setAlpha(alpha);
							}}}
				}}
			handler.postDelayed(this, currentDelay);
		}
		
	};
}
