/*
 * Opens a light's settings menus from a clicked view. The tag "CLICKCOLOURPICKER" shows
 * ColourButtonMenu for the device row index and its indices, "CLICKLIGHTSETTINGS" shows
 * LightSettingsMenu for index alone, and any other tag does nothing.
 */
package com.ixveren.myav.controls;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixveren.myav.SharedState;
import com.ixveren.myav.colorpicker.ColourButtonMenu;
import com.ixveren.myav.colorpicker.LightSettingsMenu;

import java.util.List;

public class SettingsClickListener implements View.OnClickListener {
	int kind;
	String description = "";
	String name = "";
	Context context;
	List<Integer>indices=null;
	String tag = "";
	int commandIndex = 999;
	int limit = 9999;
	int index=999;
	String label = "";
	int state = 0;
	Activity activity;
	public SettingsClickListener(Activity activity,Context context, String type, int commandIndex, String label, String description, int limit,int index,String name,int kind,List<Integer>indices) {
		this.commandIndex = commandIndex;
		this.context=context;
		this.label = label;
		this.limit = limit;
		this.description = description;
		this.kind=kind;
		this.name=name;
		this.activity=activity;
		this.indices=indices;
		this.index=index;
	}
	@Override
	public void onClick(View v) {
		tag = (String) v.getTag();		
		if(tag!=null){
			// The row is fetched before the tag is checked, so index must be a valid position in
			// SharedState.deviceList or any tagged click throws.
			List<String>row=SharedState.deviceList.get(index);
			if(tag.equals("CLICKCOLOURPICKER")){
				new ColourButtonMenu().showMenu(activity,0,context,index,indices);
			}
			if(tag.equals("CLICKLIGHTSETTINGS")){
				new LightSettingsMenu().showSettings(activity,0,context,index);
			}
		}
	}
}
