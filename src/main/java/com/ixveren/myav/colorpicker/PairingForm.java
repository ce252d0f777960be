package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.net.CommandSender;
import com.ixveren.myav.storage.UserInfoSaver;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav_wear_trial.R;

import java.util.Date;

/**
 * Builds the pairing form for one device and sends every pairing start command as soon as it is
 * constructed. When the start command has a reply pattern, it also polls in the background for the
 * auth cookie.
 */
public class PairingForm {
	String pairingMessage="";
	/**
	 * 999 means "not found" and is compared against later. The scan below stops at 400, so a real
	 * index can never equal it.
	 */
	int pairingStartIndex=999; //index to pairing start command if exists
	int pairingSendPinIndex=999; //index to pairing send pin command if exists - use to authenticate the pin with the device
	String pairingInputType=""; //PIN or TEXT input type for the input of pairing details
	String pairingCommand; //start command with the device name and MAC filled in, also resent while polling
	Context context;
	Activity activity;
	TextView statusText=null;
	/**
	 * The polling thread resets this to 30 when it starts.
	 */
	int authCountdown=15; //trys to receive cookie from authenticated pairing
	public PairingForm(final Activity activity0, final Context applicationContext, final int formIndex)	{
		MyAV.mainActivityState=0; //non-main activity
		this.context=applicationContext;
		this.activity=activity0;
		// Created before any UI work is posted, so the polling thread can update it even before
		// the form is on screen.
		statusText=new TextView(context);
		final RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.main);
		final RelativeLayout pairingArea = (RelativeLayout) activity.findViewById(50001);
		//locate paring info data in cmds database
		for (int q=0;q<400;++q) {
			if (MyAV.buttons[formIndex][2][q]==null) break;
			if (MyAV.buttons[formIndex][2][q].equals("PAIRINGMSG")) { //get pairing message data
				this.pairingMessage=MyAV.buttons[formIndex][8][q];
				this.pairingInputType=MyAV.buttons[formIndex][0][q];
			}
			if (MyAV.buttons[formIndex][2][q].equals("PAIRINGSENDPIN")) {
				this.pairingSendPinIndex=q;
			}
			// ENTRYONLY entries are skipped entirely: nothing is sent and no start index is
			// recorded, so no polling starts.
			if (MyAV.buttons[formIndex][2][q].equals("PAIRINGSTART") && !MyAV.buttons[formIndex][0][q].equals("ENTRYONLY")) { //send initial command to start pairing
				pairingCommand=MyAV.buttons[formIndex][0][q];
				// Tokens stay literal when the value is unset. For example, "AA:BB" gives "AABB"
				// for <devicemacm>.
				if (MyAV.deviceMac != null) {pairingCommand=pairingCommand.replace("<devicemac>", MyAV.deviceMac).replace("<devicemacm>", MyAV.deviceMac.replace(":",""));} //devicemac is provided mac, devicemacm is mac with : characters removed
				if (MyAV.deviceName != null) {pairingCommand=pairingCommand.replace("<devicename>", MyAV.deviceName);} //get preferred device name if set
				CommandSender.sendCommand(context, MyAV.buttons[formIndex][0][q], formIndex, pairingCommand, q , null, null);
				this.pairingStartIndex=q;
			}
		}
		
		//show pairing form to user if not already showing
		if (activity.findViewById(50010)==null && formIndex<900) { //check if pairing form is on screen
			activity.runOnUiThread(new Runnable() { //following needs to run in UI thread
			public void run() {
			if (pairingArea!=null) {
				// mainActivityState was set to 0 above, so it becomes 1 only when the control area
				// exists.
				MyAV.mainActivityState++; //main activity
				pairingArea.removeAllViews();
			} else {
				mainLayout.removeAllViews(); //just remove all main views if controlapparea does not exist yet
			}
			int nside = (int) (MyAV.screenHeight*0.015);
			LinearLayout innerTableLayout = new LinearLayout(context);
			innerTableLayout.setId(50010);
			innerTableLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout tableRowt = new LinearLayout(context);
			tableRowt.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout ll1 = new LinearLayout(context);
			ll1.setBackgroundColor(Color.BLACK);
			TextView pairingText = new TextView(context);
			pairingText.setText("MyAV needs to register with your "+MyAV.devices[formIndex][1]+" to connect.\n "+pairingMessage);
			pairingText.setTextColor(Color.WHITE);
			int pairingTextSize=(int) (MyAV.screenHeight * 0.036);
			if (MyAV.screenScale<1.0) {
				pairingTextSize=(int) (MyAV.screenHeight * 0.026);
			}
			pairingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pairingTextSize);
			pairingText.setGravity(Gravity.CENTER);
			ll1.addView(pairingText);
			innerTableLayout.addView(ll1);
			// The entry field and OK button appear only for PIN or TEXT. Otherwise the form shows
			// just the message and status.
			if (pairingInputType.equals("PIN") || pairingInputType.equals("TEXT")) {
				ll1 = new LinearLayout(context); //text entry layout
				EditText et = new EditText(context);
				et.setWidth((int) (MyAV.screenWidth*0.3));
				et.setFocusable(true);
				// pinClickListener finds the entry by this id, so the id must match there.
				et.setId(60001);
				et.setInputType(pairingInputType.equals("TEXT") ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
				et.setTag(pairingInputType);
				et.setContentDescription(""+formIndex);
				ll1.addView(et);
				tableRowt.addView(ll1);
	
				ll1 = new LinearLayout(context); //OK button in a layout
				RelativeLayout rel2 = new RelativeLayout(context);
				int buttonWidth=(int)(MyAV.screenHeight*0.1);
				rel2.setLayoutParams(new TableRow.LayoutParams(buttonWidth, buttonWidth));
				rel2.addView(new CircleView(activity, buttonWidth/2, 255, Color.WHITE, Color.BLACK, (int)(buttonWidth*0.45), (int) (MyAV.screenHeight*0.007), "OK", Color.WHITE, MyAV.typeface,null,null,0)); //adds circular OK button for clicking
				RelativeLayout.LayoutParams lprel= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lprel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rel2.setTag("PIN");
				// pinClickListener reads formIndex back from this text with Integer.parseInt.
				rel2.setContentDescription(""+formIndex);
				rel2.setLayoutParams(new TableRow.LayoutParams(buttonWidth, buttonWidth));
				rel2.setOnClickListener(pinClickListener);
				ll1.addView(rel2);
				tableRowt.addView(ll1);
				tableRowt.setGravity(Gravity.CENTER);
			}

			statusText.setText("Not paired");
			statusText.setTextColor(Color.RED);
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pairingTextSize);
	
			statusText.setGravity(Gravity.CENTER);
			innerTableLayout.addView(statusText); //add status text to main innerTableLayout
			
			innerTableLayout.addView(tableRowt);
			innerTableLayout.setGravity(Gravity.CENTER);
			final RelativeLayout controlLayout = (RelativeLayout) activity.findViewById(50001);
			if (controlLayout!=null) {
				controlLayout.setGravity(Gravity.CENTER);
				controlLayout.addView(innerTableLayout);
			} else {
				mainLayout.addView(innerTableLayout); //the main views were removed above
			}
			}}); //on UI thread end
			// Polls only when a start command was found and it has a reply pattern in slot 1.
			if (pairingStartIndex!=999 && MyAV.buttons[formIndex][1][pairingStartIndex]!=null) {
				//poll in the background for the auth cookie in the replies
				Thread messagePairingThread = new Thread() {
					public void run() {
						Long timeOfSend=new Date().getTime();
						String authCookieStr="";
						authCountdown=30;
						// Stops once slot 38 holds a cookie, once runState drops to 9 or below,
						// or after 30 one-second passes (about 30 s).
						while (MyAV.devices[formIndex][38]==null && SharedState.runState>(9) && authCountdown>0) { //waiting for auth cookie and still listening
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							--authCountdown;
							if (MyAV.buttons!=null && MyAV.buttons[formIndex][0][pairingStartIndex]!=null) {
								CommandSender.sendCommand(context, MyAV.buttons[formIndex][0][pairingStartIndex], formIndex, pairingCommand, pairingStartIndex , null, null); //send a srtart of pairing and try to get an auth cookie							
							}
							if (SharedState.replyBuffers[formIndex]!=null && MyAV.buttons[formIndex][1][pairingStartIndex]!=null) { //check reply buffer
								// A null result means no cookie is in the buffer yet.
								authCookieStr=MyAV.findMatch(MyAV.buttons[formIndex][1][pairingStartIndex], ""+SharedState.replyBuffers[formIndex]);
								if (authCookieStr!=null) {
									// Setting slot 38 also ends the loop. The cookie is persisted
									// under AUTHCOOKIE keyed by slot 31, and recreate rebuilds the
									// activity with it.
									MyAV.devices[formIndex][38]=authCookieStr;
									UserInfoSaver uis2=new UserInfoSaver(activity, "AUTHCOOKIE", MyAV.devices[formIndex][31], authCookieStr);
									activity.runOnUiThread(new Runnable() {
								        public void run() {
												statusText.setText("Paired ");
												activity.recreate();
								        }});
								} else {
									if (statusText!=null) {
										activity.runOnUiThread(new Runnable() {
									        public void run() {
												statusText.setText("Not authorised "+authCountdown);
									        }});
									}
								}
							}	
						}
					}};
					messagePairingThread.start();
			} //IF CMDS PAIRINGSTART
		}
	}

		public View.OnClickListener pinClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				String tag = (String) v.getTag(); //PIN
				String indexText = (String) v.getContentDescription();
				int formIndex=Integer.parseInt(indexText);
				EditText targetEditText=(EditText) activity.findViewById(60001);
				String pin="";
				if (targetEditText!=null) {pin=targetEditText.getText().toString();}
				System.out.println("formccd==="+tag+" pairingSendPin="+pairingSendPinIndex);
				String rawCode, headers;
				//send the pin to the software
				if (pairingSendPinIndex!=999) {
					rawCode=MyAV.buttons[formIndex][0][pairingSendPinIndex].replace("<pin>", pin);
					headers=MyAV.headersWithLogin(MyAV.buttons[formIndex][10][pairingSendPinIndex].replace("<pin>", pin), formIndex); //add headers to request and replace logins if needed
					if (headers.contains("<pin64>")) {
						// substring(2) drops the first two characters of the returned header text
						// before trimming.
						headers=headers.replace("<pin64>", MyAV.headersWithLogin("%b64l%:"+pin+"%/b64l%",formIndex).substring(2).trim()); //just the auth bit for need HeadersWithLogin
					}
					if (MyAV.deviceMac != null) {rawCode=rawCode.replace("<devicemac>", MyAV.deviceMac).replace("<devicemacm>", MyAV.deviceMac.replace(":",""));} //devicemacm is mac without : characters
					if (MyAV.deviceName != null) {rawCode=rawCode.replace("<devicename>", MyAV.deviceName);} //get preffered device name to substitute
					System.out.println("formccd==="+tag);
					// Slots 5 and 6 wrap the command as prefix and suffix. The raw code is passed
					// separately.
					CommandSender.sendCommand(context, MyAV.devices[formIndex][5] + rawCode + MyAV.devices[formIndex][6], formIndex, rawCode, pairingSendPinIndex , null, headers);
				} else {
					MyAV.devices[formIndex][38]=pin;
					activity.recreate(); //reload because the pin has been entered without applying any commands
				}
				// The keyboard is hidden on both paths.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		
}
