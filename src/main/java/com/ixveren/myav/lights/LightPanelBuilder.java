/*
 * Builds light control views from SharedState.deviceList and the MyAV command and settings tables.
 * For each device whose layout profile is 0 or the current layout, light command templates are
 * found by name in its control profile, filled with its light number, the profile's address and
 * any cookie, and passed with the indexes of linked devices to button listeners. buildLightRows
 * makes one row of on/off buttons for shortcut-bar devices; buildPagedLayout makes a column of
 * controls per device, paged through a ViewPager when screenScale is below 1. Both set the
 * activity and context fields that addLightButton reads, so it must run after one of them.
 */
package com.ixveren.myav.lights;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.ViewListPagerAdapter;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.controls.ButtonTouchListener;
import com.ixveren.myav.controls.RepeatTouchListener;
import com.ixveren.myav.controls.SettingsClickListener;
import com.ixveren.myav.controls.ViewerPageListener;

import java.util.ArrayList;
import java.util.List;

public class LightPanelBuilder {
	
	/**
	 * Created once per builder and never cleared by buildPagedLayout, so each call appends its
	 * pages to this same adapter instance.
	 */
	ViewListPagerAdapter adapter = new ViewListPagerAdapter();
	/**
	 * Set at the start of each build method and read by addLightButton when it creates views and
	 * listeners.
	 */
	Activity activity;
	Context context;

	/**
	 * Returns a horizontal row with one centred sub-row per device that passes the layout filter,
	 * has column 15 true and has a non-null light number. Each sub-row holds a single on/off
	 * button. If a qualifying device's control profile has no LIGHTON command, the row built so
	 * far is returned at once and later devices are not visited.
	 */
	public LinearLayout buildLightRows(Activity activity, Context context) {

		this.context = context;
		this.activity = activity;

		LinearLayout childrow = new LinearLayout(this.context);		

		childrow.setOrientation(LinearLayout.HORIZONTAL);
		childrow.setGravity(Gravity.CENTER_HORIZONTAL);

		// inc widens the on/off button on small screens; the second test overrides the first, so
		// screenScale 0.5 gives 2.3 and 0.8 gives 2.5.
		float inc = 1;
		if (MyAV.screenScale < 1) {
			inc = (float) 2.5;
		}		
		if (MyAV.screenScale < 0.6) {
			inc = (float) 2.3;
		}

		// 9999 marks a command as absent; later checks compare against 400, the scan limit, to
		// tell found indexes from this mark.
		int xlonupkey = 9999;
		int xloffkey = 9999;
		int xliupkey = 9999;
		int xlidownkey = 9999;	
		// repeatDelay and btnIncrement carry across devices: repeatDelay changes only when a
		// +LIGHTBRI entry is found, so a profile without one keeps the previous device's value or
		// 100.
		int repeatDelay = 100;
		int btnIncrement = 70100;

		for (int i = 0; i < SharedState.deviceList.size(); i++) {

			List<Integer> connectedIds = new ArrayList<Integer>();

			List<String> device = SharedState.deviceList.get(i);

			// Columns are fixed positions in each device's string list: 13 is the layout profile,
			// 14 the control group, 15 the shortcut flag and 16 the light number put into
			// commands.
			int profileNum = Integer.parseInt(device.get(13));
			int controlGroup = Integer.parseInt(device.get(14));
			boolean inShortcutBar = Boolean.parseBoolean(device.get(15));
			String lightNum = device.get(16);				

			// Profile 0 matches any current layout; any other profile matches only its own.
			if (profileNum == 0 | profileNum == MyAV.currentLayout){

				if (inShortcutBar && lightNum != null){				

					LinearLayout spacerow = new LinearLayout(this.context);
					spacerow.setOrientation(LinearLayout.HORIZONTAL);

					int controlProfile = Integer.parseInt(device.get(2));

					// find the light commands of this control profile
					xlonupkey = xloffkey = xliupkey = xlidownkey = 9999;
					// Scans column 2 of the profile's button table for the light command names,
					// stopping at the first null entry; if a name appears twice, the later index
					// wins.
					for (int mp = 0; mp < 400; mp++) {
						if (MyAV.buttons[controlProfile][2][mp] != null) {
							if (MyAV.buttons[controlProfile][2][mp].equals("LIGHTON")) {							
								xlonupkey = mp;
							}
							if (MyAV.buttons[controlProfile][2][mp].equals("LIGHTOFF")) {							
								xloffkey = mp;
							}	
							if (MyAV.buttons[controlProfile][2][mp].equals("+LIGHTBRI")) {
								repeatDelay = Integer.parseInt(MyAV.buttons[controlProfile][5][mp]);
								xliupkey = mp;
							}
							if (MyAV.buttons[controlProfile][2][mp].equals("+LIGHTBRIDOWN")) {							
								xlidownkey = mp;
							}
						}
						else {
							break;
						}
					}

					// Without a LIGHTON entry no on/off button can be made, so the method returns
					// immediately with only the sub-rows added so far.
					if (xlonupkey > 400){
						return childrow;
					}

					// Column 6 is the level, set against 255 below for the button's opacity, and
					// column 7 the on flag.
					int lightState = Integer.parseInt(device.get(6));
					Boolean lightOn = Boolean.parseBoolean(device.get(7));

					// Group 0 links the device only to itself; any other group collects every
					// device, this one included, whose stored group and profile strings equal this
					// group and profile, and the list goes to the button's listeners.
					if (controlGroup == 0) {
						connectedIds.add(i);
					}
					else {
						for (int m = 0; m < SharedState.deviceList.size(); m++) {
							List<String> connecteddevice = SharedState.deviceList.get(m);	

							if (connecteddevice.get(14).equals(controlGroup + "") && connecteddevice.get(13).equals(profileNum + "")) {
								connectedIds.add(m);
							}
						}
					}

					// Both the local and the remote address come from column 3 of the profile's
					// settings.
					String localIp = MyAV.devices[controlProfile][3];	

					String remoteip = MyAV.devices[controlProfile][3];			

					// Templates are filled by replacing <lightnum>, <controlip> and <authcookie>.
					// Settings column 3 supplies the ip and column 38 the cookie, if set. A command
					// the profile lacks is null.
					String lightonCmd = MyAV.buttons[controlProfile][0][xlonupkey].replace("<lightnum>", lightNum).replace("<controlip>", localIp);
					if (MyAV.devices[controlProfile][38] != null){
						lightonCmd = lightonCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}

					// Up, down and off commands stay null when their key was not found, since
					// their index is then still 9999.
					String uplevelCmd = xliupkey > 400 ? null : MyAV.buttons[controlProfile][0][xliupkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (uplevelCmd != null && MyAV.devices[controlProfile][38] != null){
						uplevelCmd = uplevelCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}
					String downlevelCmd = xlidownkey > 400 ? null : MyAV.buttons[controlProfile][0][xlidownkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (downlevelCmd != null && MyAV.devices[controlProfile][38] != null){
						downlevelCmd = downlevelCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}
					String powerImage = "lighton";
					if (!lightOn) {
						powerImage = "lightoff";
					}
					String lightoffCmd = xloffkey > 400 ? null : MyAV.buttons[controlProfile][0][xloffkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (lightoffCmd != null && MyAV.devices[controlProfile][38] != null){
						lightoffCmd = lightoffCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}

					float transparency = 1;					

					String hsv = device.get(8);
					int colour = Color.parseColor("#FFFFFF");

					if (hsv != null) {
						String sat = device.get(9);
						int intSat = 1;
						if (sat != null) {
							intSat = Integer.parseInt(sat);
						}
						// The stored hue is rescaled to degrees using column 23 as its full range,
						// or 360 when unset: hue 32768 with range 65535 gives about 180 degrees,
						// while hue 120 with no range stays 120.
						float ncolour = (float) (((float) Integer.parseInt(hsv) / (device.get(23) != null ? Integer.parseInt(device.get(23)) : 360)) * 360);

						// Saturation and value both take the integer from column 9, or 1 when
						// unset, which gives full saturation and brightness.
						colour = Color.HSVToColor(new float[]{ncolour, intSat, intSat} );

					}

					// Opacity is the level over 255 with a floor of 0.3: level 128 gives about
					// 0.50, and level 50, at about 0.20, is raised to 0.3. An off light keeps
					// opacity 1 and is tinted plain white.
					if (lightOn) {
						transparency = (float) ((float) lightState / 255);
						if (transparency < 0.3) {
							transparency = (float) 0.3;
						}
					}
					else {
						colour = Color.parseColor("#FFFFFF");						
					}		

					// The button id is btnIncrement + 1 and btnIncrement then grows by 11, so
					// successive shortcut buttons get ids 70101, 70112, 70123 and so on.
					addLightButton(0, controlProfile, spacerow, powerImage, "", "ONOFF", localIp, remoteip,
							lightoffCmd, uplevelCmd, downlevelCmd, repeatDelay, xlonupkey, lightonCmd, connectedIds, 0.09f, (MyAV.screenWidth * 0.05) * inc,
							0.5f, 0, colour, 0, transparency,
							btnIncrement + 1, i);

					childrow.addView(spacerow);
					btnIncrement = (btnIncrement + 1) + 10;

				}
			}
		}

		return childrow;

	}
	
	/**
	 * Returns a horizontal frame, placed above the view spacerowId by its RelativeLayout rules,
	 * holding one vertical column per device that passes the layout filter and whose profile has a
	 * LIGHTON template. With screenScale below 1 the columns are split into ViewPager pages that
	 * fit the bar width; otherwise they all sit in one centred row.
	 */
	public LinearLayout buildPagedLayout(Activity activity, Context context, int spacerowId, double scrollHeight, int textColour) {

		this.context = context;
		this.activity = activity;

		LinearLayout frame;

		int deviceSize = SharedState.deviceList.size();

		frame = new LinearLayout(this.context);
		frame.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout childrow = new LinearLayout(this.context);		

		childrow.setOrientation(LinearLayout.HORIZONTAL);
		childrow.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams scrollparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollparams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
		scrollparams.addRule(RelativeLayout.ABOVE, spacerowId);		

		int groupW = MyAV.screenWidth;
		int barWidth = groupW;
		// rowht scales the up and down button widths; screens with screenScale above 1 use 6% of
		// screen width rather than 8%.
		double rowht = 0.08;
		if (MyAV.screenScale > 1) {
			rowht = 0.06;
		}

		frame.setLayoutParams(scrollparams);

		// If either side panel state differs from 999, pages may only fill 90% of the screen
		// width.
		if (MyAV.leftPanelState != 999 || MyAV.rightPanelState != 999) {
			barWidth = (int) (groupW * 0.9);
		}

		// Each column is lBtnSize wide, 13% of screen height, and scrollHt tall; lBtnSize also
		// sets how many columns fit on a page.
		int scrollHt = (int) (MyAV.screenHeight * 0.67);
		int lBtnSize = (int) (MyAV.screenHeight * 0.13);

		// smallInc widens the up and down buttons and inc the other buttons; screenScale 0.5 meets
		// both tests and ends at 1.7 and 2.3.
		float inc = 1;
		float smallInc = 1;
		if (MyAV.screenScale < 1) {
			inc = (float) 2.5;
			smallInc = 2;
		}		
		if (MyAV.screenScale < 0.6) {
			smallInc = (float) 1.7;
			inc = (float) 2.3;
		}

		int xlonupkey = 9999;
		int xloffkey = 9999;
		int xliupkey = 9999;
		int xlidownkey = 9999;
		int xlhsvkey = 9999;	
		int repeatDelay = 100;
		int pagecount = 0;
		// Starting at 999 makes the first qualifying device always trigger a command scan.
		int lastcontrolprofile = 999;
		int btnIncrement = 70100;

		int totwidth = 0;		

		// small screens page the lights through a ViewPager
		ViewPager pager = null;
		if (MyAV.screenScale < 1) {
			// Paged layouts also shorten every column to 62% of screen height instead of 67%.
			scrollHt = (int) (MyAV.screenHeight * 0.62);

			pager = new ViewPager(this.context);
			pager.setId(50109);
			pager.setOnPageChangeListener(new ViewerPageListener(this.activity, this.context));
			LinearLayout.LayoutParams pageparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scrollHt);
			pager.setLayoutParams(pageparams);
		}	

		for (int i = 0; i < deviceSize; i++) {			

			List<Integer> connectedIds = new ArrayList<Integer>();

			//each device

			List<String> device = SharedState.deviceList.get(i);

			LinearLayout linearbtns = new LinearLayout(this.context);
			linearbtns.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams lightrowparams = new LinearLayout.LayoutParams(lBtnSize, scrollHt);			

			linearbtns.setLayoutParams(lightrowparams);			

			int profileNum = Integer.parseInt(device.get(13));
			int controlGroup = Integer.parseInt(device.get(14));
			String type = device.get(3);
			
			if (profileNum == 0 | profileNum == MyAV.currentLayout){
				System.out.println("HUE===profileNum"+profileNum);

				int controlProfile = Integer.parseInt(device.get(2));

				// the command keys are only looked up again, from unset, when the control profile changes
				if (lastcontrolprofile != controlProfile) {
					// Keys are reset before each scan so a command missing from this profile does
					// not keep an index found in the previous one; repeatDelay is not reset.
					xlonupkey = xloffkey = xliupkey = xlidownkey = xlhsvkey = 9999;

					for (int mp = 0; mp < 400; mp++) {

						System.out.println("HUE="+MyAV.buttons[controlProfile][2][mp]);

						if (MyAV.buttons[controlProfile][2][mp] != null) {
							if (MyAV.buttons[controlProfile][2][mp].equals("LIGHTON")) {							
								xlonupkey = mp;
							}
							if (MyAV.buttons[controlProfile][2][mp].equals("LIGHTOFF")) {							
								xloffkey = mp;
							}
							if (MyAV.buttons[controlProfile][2][mp].equals("+LIGHTBRI")) {
								repeatDelay = Integer.parseInt(MyAV.buttons[controlProfile][5][mp]);
								xliupkey = mp;
							}	
							if (MyAV.buttons[controlProfile][2][mp].equals("+LIGHTHSV")) {
								xlhsvkey = mp;
							}	
							if (MyAV.buttons[controlProfile][2][mp].equals("+LIGHTBRIDOWN")) {							
								xlidownkey = mp;
							}
						}
						else {
							break;
						}
					}
				}
				lastcontrolprofile = controlProfile;
				int lightState = Integer.parseInt(device.get(6));
				Boolean lightOn = Boolean.parseBoolean(device.get(7));

				if (controlGroup == 0) {
					connectedIds.add(i);
				}
				else {
					for (int m = 0; m < deviceSize; m++) {
						List<String> connecteddevice = SharedState.deviceList.get(m);	

						if (connecteddevice.get(14).equals(controlGroup + "") && connecteddevice.get(13).equals(profileNum + "")) {
							connectedIds.add(m);
						}
					}
				}

				String localIp = MyAV.devices[controlProfile][3];	

				String remoteip = MyAV.devices[controlProfile][3];

				// A column is built only when the profile has a LIGHTON command with a template.
				if (xlonupkey < 400 && MyAV.buttons[controlProfile][0][xlonupkey] != null) {

					String lightonCmd = MyAV.buttons[controlProfile][0][xlonupkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (MyAV.devices[controlProfile][38] != null){
						lightonCmd = lightonCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}

					String uplevelCmd = xliupkey > 400 ? null : MyAV.buttons[controlProfile][0][xliupkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (uplevelCmd != null && MyAV.devices[controlProfile][38] != null){
						uplevelCmd = uplevelCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}

					// The up button is passed btnIncrement, the level label's id; addLightButton
					// gives repeat buttons a counter id of their own, so only the label carries
					// that id on its view.
					addLightButton(0, controlProfile, linearbtns,
				            "btn_vol0", "TEXT:+", "UP", localIp, remoteip,
							uplevelCmd, "", "", repeatDelay, xliupkey, lightonCmd, connectedIds, 0.155f, (MyAV.screenWidth * rowht) * smallInc,
							0.5f, 0, textColour, 0, 1f,
							btnIncrement, i);

					// Shows the raw level from column 6. Text size is 5.9% of screen height, or
					// 3.8% when screenScale is below 1, then times 0.72: a 1000-pixel-high screen
					// at full scale gives 59, then 42 pixels.
					final TextView txtcount = new TextView(this.context);					

					txtcount.setId(btnIncrement);
					txtcount.setTypeface(MyAV.countTypeface, Typeface.NORMAL);
					txtcount.setTextColor(0xFF1AB4F4);
				
					int textSize = (int) (MyAV.screenHeight * 0.059);

					txtcount.setText(lightState + "");

					LinearLayout.LayoutParams seekbarparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (MyAV.screenHeight * 0.04));

					LinearLayout frameprogress = new LinearLayout(this.context);

					if (MyAV.screenScale < 1) {
						textSize = (int) (MyAV.screenHeight * 0.038);
					}

					textSize = (int) (textSize * 0.72);

					frameprogress.setLayoutParams(seekbarparams);			
					
					txtcount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					txtcount.setGravity(Gravity.CENTER);				

					frameprogress.addView(txtcount);				

					frameprogress.setGravity(Gravity.CENTER);
					int top = 0; 
					int right = 0; 
					// The level frame is 4% of screen height tall with a bottom padding of 0.6%.
					int bottom = (int) (MyAV.screenHeight * 0.006);
					int left = 0;
					frameprogress.setPadding(left, top, right, bottom);

					linearbtns.addView(frameprogress);

					String downlevelCmd = xlidownkey > 400 ? null : MyAV.buttons[controlProfile][0][xlidownkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (downlevelCmd != null && MyAV.devices[controlProfile][38] != null){
						downlevelCmd = downlevelCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}
					
					// Rotation 180 flips the same btn_vol0 image to serve as the down button.
					addLightButton(180, controlProfile, linearbtns,
				            "btn_vol0", "TEXT:-", "DOWN", localIp, remoteip,
				            downlevelCmd, "", "", repeatDelay, xlidownkey, lightonCmd, connectedIds, 0.155f, (MyAV.screenWidth * rowht) * smallInc,
							0.5f, 0, textColour, 0, 1f,
							btnIncrement, i);
					
					String powerImage = "lighton";
					if (!lightOn) {
						powerImage = "lightoff";
					}
					String lightoffCmd = xloffkey > 400 ? null : MyAV.buttons[controlProfile][0][xloffkey].replace("<lightnum>", device.get(16)).replace("<controlip>", localIp);
					if (lightoffCmd != null && MyAV.devices[controlProfile][38] != null){
						lightoffCmd = lightoffCmd.replace("<authcookie>", MyAV.devices[controlProfile][38]);
					}

					float transparency = 1;					

					String hsv = device.get(8);
					int colour = Color.parseColor("#FFFFFF");

					if (hsv != null) {
						String sat = device.get(9);
						int intSat = 1;
						if (sat != null) {
							intSat = Integer.parseInt(sat);
						}
						float ncolour = (float) (((float) Integer.parseInt(hsv) / (xlhsvkey < 400 && MyAV.buttons[controlProfile][4][xlhsvkey] != null ? Integer.parseInt(MyAV.buttons[controlProfile][4][xlhsvkey]) : 360)) * 360);

						colour = Color.HSVToColor(new float[]{ncolour, intSat, intSat} );

					}

					if (lightOn) {
						transparency = (float) ((float) lightState / 255);
						if (transparency < 0.3) {
							transparency = (float) 0.3;
						}
					}
					else {
						colour = Color.parseColor("#FFFFFF");						
					}		

					// The on/off button gets all four commands and the LIGHTON index, and takes id
					// btnIncrement + 1.
					addLightButton(0, controlProfile, linearbtns, powerImage, "", "ONOFF", localIp, remoteip,
							lightoffCmd, uplevelCmd, downlevelCmd, repeatDelay, xlonupkey, lightonCmd, connectedIds, 0.09f, (MyAV.screenWidth * 0.05) * inc,
							0.5f, 0, colour, 0, transparency,
							btnIncrement + 1, i);
					btnIncrement = btnIncrement + 1;
					
					LinearLayout framevgap = new LinearLayout(this.context);
					LinearLayout.LayoutParams seekbarparamsspace = new LinearLayout.LayoutParams((int) (MyAV.screenWidth*0.01), (int) (MyAV.screenHeight * 0.015));
					framevgap.setLayoutParams(seekbarparamsspace);
					linearbtns.addView(framevgap);
					
					// Only COLOUR devices get the rgb image with the CLICKCOLOURPICKER action;
					// others get a blank image whose NO action attaches no listener.
					String lonupkey = "blank";
					String lonclick = "NO";
					if (type.equals("COLOUR")){
						lonupkey = "rgb";
						lonclick = "CLICKCOLOURPICKER";
					}

					// btnColour 0 leaves this image untinted; the settings button below passes -1,
					// which is white, so the multiply tint keeps its colours.
					addLightButton(0, controlProfile, linearbtns,
					            lonupkey, "", lonclick, localIp, remoteip,
								lightoffCmd, uplevelCmd, downlevelCmd, repeatDelay, xlhsvkey, lightonCmd, connectedIds, 0.065f, (MyAV.screenWidth * 0.04) * inc,
								0.4, 0, 0,
								0, 1f,
								btnIncrement+1, i);
					btnIncrement = btnIncrement + 1;
					
					framevgap = new LinearLayout(this.context);
					seekbarparamsspace = new LinearLayout.LayoutParams((int) (MyAV.screenWidth*0.01), (int) (MyAV.screenHeight * 0.015));
					framevgap.setLayoutParams(seekbarparamsspace);
					linearbtns.addView(framevgap);
					
					addLightButton(0, controlProfile, linearbtns,
							"setup", "", "CLICKLIGHTSETTINGS", localIp, remoteip,
							lightoffCmd, uplevelCmd, downlevelCmd, repeatDelay, xlhsvkey, lightonCmd, connectedIds, 0.06f, (MyAV.screenWidth * 0.04) * inc,
							0.4, 0, -1,
							0, 1f,
							btnIncrement+1, i);

					childrow.addView(linearbtns);

					totwidth = totwidth + lBtnSize;					

					// Per column, ids run from btnIncrement for the level label to btnIncrement +
					// 3 for the settings button, and btnIncrement grows by 13 in all: the first
					// column uses 70100 to 70103 and the next starts at 70113.
					btnIncrement = btnIncrement + 1 + 10;

				}

			}

			// close the current page when it is full or the last device is reached
			if (pager != null && ((totwidth + lBtnSize) > barWidth || i == (deviceSize - 1))) {	

				// A page closes when one more column would pass barWidth, or at the last device;
				// the test runs for every device, even filtered ones. On an 800 by 480 screen
				// lBtnSize is 62, so a page holds 12 columns, as 744 + 62 = 806 exceeds 800.
				adapter.appendView(childrow);
				childrow = new LinearLayout(this.context);
				childrow.setOrientation(LinearLayout.HORIZONTAL);
				childrow.setGravity(Gravity.CENTER);

				pagecount = pagecount + 1;
				totwidth = 0;	

			}

		}

		if (MyAV.screenScale < 1) {
			frame.addView(pager);
			pager.setAdapter(adapter);

			// Views with fixed ids are looked up in the activity, and each update is skipped when
			// its view is absent; this one shows "1-" followed by the page count.
			TextView pagecontrol = (TextView) activity.findViewById(50112);
			if (pagecontrol != null){
				pagecontrol.setText("1-" + pagecount);
			}

			LinearLayout pagearrow;
			int position = pager.getCurrentItem();
			// The pager starts on page 0, so the view with id 50113 is dimmed to 0.2 and loses its
			// touch listener; with a single page, the view with id 50114 is treated the same way.
			if (position == 0){
				pagearrow = (LinearLayout) activity.findViewById(50113);
				
				if (pagearrow != null){
					pagearrow.setAlpha(0.2f);
					pagearrow.setOnTouchListener(null);
				}
			}
			if ((position + 1) == pagecount){
				 pagearrow = (LinearLayout) activity.findViewById(50114);
				
				 if (pagearrow != null){
				pagearrow.setAlpha(0.2f);
				pagearrow.setOnTouchListener(null);
				 }
			}
		}
		else {			

			// Without a pager every column went into the single childrow, which is placed in the
			// frame once.
			frame.addView(childrow);

		}		

		return frame;
	}

	/**
	 * Creates one button as a RelativeLayout with the named image as background, attaches
	 * listeners chosen by the action in text, sizes it and appends it to spacerow. desc is the
	 * label spec, such as TEXT:+ or TEXT:+:#FF0000 with a label colour; btnColour and iconColour
	 * tint by multiply unless 0. Returns the counter id taken at entry and 1000.
	 */
	protected int[] addLightButton(int rot, int profileid, LinearLayout spacerow, String image, String desc, String text, String localip, String remoteip,
			String offCmd, String upCmd, String downCmd, int repeatDelay, int commandIndex, String onCmd, List<Integer> connectedIds,
			double heightFraction, double size, double iconScale, double textScale, int btnColour, int iconColour, float opacity, int buttonId, int deviceIndex) {
		final RelativeLayout btntv = new RelativeLayout(this.context);

		// Every call takes at least two ids from the shared MyAV.viewIdCounter, and labels take
		// more; a non-zero buttonId replaces the counter id on the view.
		int btnId = ++MyAV.viewIdCounter;

		if (buttonId != 0){
			btntv.setId(buttonId);
		}
		else{
			btntv.setId(btnId);
		}

		String restype = text;

		btntv.setTag(restype);

		Bitmap imagesprofile = MyAV.loadBitmap(image, MyAV.resourcePath + "images/" + image + ".png");
		BitmapDrawable drawable = new BitmapDrawable(imagesprofile);

		if (btnColour != 0){
			drawable.setColorFilter(btnColour, PorterDuff.Mode.MULTIPLY);

		}

		btntv.setBackgroundDrawable(drawable);

		// Repeat buttons keep the counter id even when buttonId is given; buttonId goes only to
		// the RepeatTouchListener together with the command index and delay.
		if (text.equals("UP") || text.equals("DOWN")) { 
			btntv.setOnTouchListener(new RepeatTouchListener(this.context, connectedIds, buttonId, repeatDelay, commandIndex));
			btntv.setId(btnId);
		}
		else {
			// ONOFF buttons get one ButtonTouchListener for click, long click and touch, built
			// with all four commands and the linked device indexes.
			if (text.equals("UP") || text.equals("ONOFF")) { 
				btntv.setContentDescription("U");
				ButtonTouchListener touchListener = new ButtonTouchListener(this.context, "", profileid, offCmd, upCmd, downCmd, remoteip, commandIndex, deviceIndex, onCmd, buttonId, repeatDelay, connectedIds);
				btntv.setOnLongClickListener(touchListener);
				btntv.setOnClickListener(touchListener);
				btntv.setOnTouchListener(touchListener);
			}
		}

		// CLICK actions set a SettingsClickListener as the click listener and force full opacity;
		// connectedIds must hold at least one index, as its first entry is passed as the device.
		if (text.startsWith("CLICK")) {
			btntv.setOnClickListener(new SettingsClickListener(this.activity, this.context, "", profileid, offCmd, remoteip, commandIndex, connectedIds.get(0).intValue(), onCmd, buttonId, connectedIds));
			opacity = 1;
		}

		btntv.setAlpha(opacity);		

		if (image.startsWith("btn_rectmenu")) {
			btntv.setLongClickable(true);
			btntv.setTag(text);
			btntv.setContentDescription(profileid + "%-%" + "1000");
		}
		
		// Rotations of 90 and 270 are not applied; buildPagedLayout passes only 0 and 180.
		if (rot != 90 && rot != 270) {
			btntv.setRotation(rot);
		}

		RelativeLayout innerRow1 = new RelativeLayout(this.context);

		int relative2 = ++MyAV.viewIdCounter;
		innerRow1.setId(relative2);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		innerRow1.setLayoutParams(params);
		innerRow1.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams btnparams;
		// An iconScale of 0 stretches the button to full width; otherwise size sets the width. heightFraction
		// is the height as a fraction of the screen.
		if (iconScale == 0){
			btnparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (MyAV.screenHeight * heightFraction));
		}
		else {
			btnparams = new LinearLayout.LayoutParams((int) size, (int) (MyAV.screenHeight * heightFraction));
		}

		btntv.setLayoutParams(btnparams);

		btntv.addView(innerRow1);

		// A label is built only for a desc starting with TEXT: and a text other than blank, which
		// in this class means the up and down buttons.
		if (desc != null && desc.startsWith("TEXT:") && !text.equals("blank")) {
			TextView btLabel = new TextView(this.context);			

			btLabel.setTypeface(MyAV.labelTypeface, Typeface.NORMAL);

			btLabel.setTextColor(Color.BLACK);
			btLabel.setGravity(Gravity.CENTER);

			if (desc.contains("IMG:")) {
				desc.replace("TEXT:", "");
			}
			else {
				// Splitting on colons gives the label text at position 1 and an optional colour at
				// position 2: TEXT:-:#FF0000 gives a red minus sign.
				String[] texts = desc.split(":");
				String txtdesc = texts[1];
				if (texts.length > 2) {
					btLabel.setTextColor(Color.parseColor(texts[2]));
				}

				if (txtdesc != null && txtdesc.startsWith("IMG:")) {
					desc = txtdesc.split(":")[1];

					LinearLayout btLabelRow = new LinearLayout(this.context);

					int labelRowId = ++MyAV.viewIdCounter;
					btLabelRow.setId(labelRowId);

					final Bitmap imagesprofile3 = MyAV.loadBitmap(desc, MyAV.resourcePath + "images/" + desc + ".png");

					if (imagesprofile3 != null) {
						final BitmapDrawable drawable3 = new BitmapDrawable(imagesprofile3);

						if (iconColour != 0){
							drawable3.setColorFilter(iconColour, PorterDuff.Mode.MULTIPLY);

						}

						btLabelRow.setBackgroundDrawable(drawable3);

						double ratio = (double) imagesprofile3.getWidth() / imagesprofile3.getHeight();			

						// Icon height is screenHeight * heightFraction * iconScale, and the width follows the
						// bitmap's aspect ratio.
						btLabelRow.setLayoutParams(new LinearLayout.LayoutParams((int) ((MyAV.screenHeight * heightFraction * iconScale) * ratio), (int) (MyAV.screenHeight * heightFraction * iconScale)));

						innerRow1.addView(btLabelRow);
						btLabelRow.setGravity(Gravity.CENTER);

					}

				}
				else {
					// Label size starts at half the button width, is capped at 70% of the button
					// height, and shrinks for longer text. Example: size 100 and height 155 give
					// 50, which a one-character label keeps, while the six-character Bright gives
					// 50 / 2 = 25, / 1.5 = 16, / 1.1 = 14.
					int txtsize = (int) ((0.5) * size);
					if (txtsize > (MyAV.screenHeight * heightFraction)) {
						txtsize = (int) (((MyAV.screenHeight * heightFraction)) * 0.7);

					}
					else {
						if (txtdesc.length() > 1){
							txtsize= (int) (txtsize / 2);
						}
						if (txtdesc.length() > 2){
							txtsize= (int) (txtsize / 1.5);
						}

					}

					if (txtdesc.length() > 4){
						txtsize= (int) (txtsize / 1.1);
					}
					if (txtdesc.length() > 6){
						txtsize= (int) (txtsize / 1.1);
					}
					if (txtdesc.length() > 8){
						txtsize= (int) (txtsize / 1.1);
					}							

					// A textScale of 0, which every call here passes, leaves the size unchanged.
					txtsize = textScale > 0 ? (int) (txtsize * textScale) : txtsize; 

					btLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) txtsize);

					btLabel.setText(txtdesc + "");

					int btlabelIdUnfurl = ++MyAV.viewIdCounter;
					btLabel.setId(btlabelIdUnfurl);	
					
					innerRow1.addView(btLabel);
				}

				// desc is still the whole label spec here, so this icon row is added only if a
				// bitmap loads under that name.
				if (desc != null) {
					LinearLayout btLabelRow = new LinearLayout(this.context);

					int labelRowId = ++MyAV.viewIdCounter;
					btLabelRow.setId(labelRowId);

					final Bitmap imagesprofile3 = MyAV.loadBitmap(desc, MyAV.resourcePath + "images/" + desc + ".png");

					if (imagesprofile3 != null) {
						final BitmapDrawable drawable3 = new BitmapDrawable(imagesprofile3);

						if (iconColour != 0){
							drawable3.setColorFilter(iconColour, PorterDuff.Mode.MULTIPLY);

						}

						btLabelRow.setBackgroundDrawable(drawable3);

						double ratio = (double) imagesprofile3.getWidth() / imagesprofile3.getHeight();			

						btLabelRow.setLayoutParams(new LinearLayout.LayoutParams((int) ((MyAV.screenHeight * heightFraction * iconScale) * ratio), (int) (MyAV.screenHeight * heightFraction * iconScale)));

						innerRow1.addView(btLabelRow);
						btLabelRow.setGravity(Gravity.CENTER);

					}
				}
			}
		}

		// The button is appended after any earlier children, and spacerow centres them all.
		spacerow.addView(btntv);
		
		spacerow.setGravity(Gravity.CENTER);				

		// The first value is the counter id, which differs from the view's id when a non-zero
		// buttonId was set on a button that is not UP or DOWN.
		return new int[] {btnId, 1000};
	}	


}
