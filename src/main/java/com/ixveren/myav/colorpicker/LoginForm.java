/*
 * Builds a login screen with a username entry, a password entry with a show checkbox and an OK
 * button, and stores what the user typed in the shared static username and password. showLoginForm
 * can first clear those statics, then posts the view building to the UI thread. There it empties
 * the area with id 50001, or the main layout if that area is absent, and adds a container with id
 * 50010. buttonClickListener reads the entries back by ids 60001 and 60002 through the activity
 * field, so showLoginForm must run before any button is clicked.
 */
package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav_wear_trial.R;

public class LoginForm {
	Context context;
	Activity activity;
	String message="";
	/**
	 * Static, so every instance and any other reader share one pair; both stay null until OK is
	 * pressed, and a clearing call sets them back to null.
	 */
	public static String username, password;
	int pinIndex=999;
	int sendPinIndex=999;
	Boolean passwordShown=false;
	/**
	 * Gets a new view on each showLoginForm call; it starts empty and red and sits between the
	 * header and the fields.
	 */
	TextView statusText=null;
	
	//set clearLogin=true for new values
	public void showLoginForm(final Activity activity0, final Context applicationContext, final String title, final Boolean logo, boolean clearLogin)	{
		// With clearLogin false the earlier values stay, and a later Cancel press leaves them
		// unchanged.
		if (clearLogin==true) {
			username=null;
			password=null;
		}
		// The posted runnable raises this again when the 50001 area exists, so the final value
		// depends on which layout the form replaces.
		MyAV.mainActivityState=0; //non-main activity
		this.context=applicationContext;
		this.activity=activity0;
		statusText=new TextView(context);
		final RelativeLayout mainLayout = (RelativeLayout) this.activity.findViewById(R.id.main);
		// Looked up on the calling thread before posting; the runnable uses this captured
		// reference to choose what to clear, and looks up 50001 again before adding.
		final RelativeLayout controlAppArea = (RelativeLayout) this.activity.findViewById(50001);
		
		System.out.println("XFIN==="+"mainarea= main="+mainLayout);
		//show login form to user if not already showing
		if (activity.findViewById(50010)==null) { //check if login form is on screen
			activity.runOnUiThread(new Runnable() { //following needs to run in UI thread
				public void run() {
			if (controlAppArea!=null) { //it exists
				MyAV.mainActivityState++; //main activity
				controlAppArea.removeAllViews(); //remove all views
			} else {
				mainLayout.removeAllViews(); //just remove all main views if controlapparea does not exist yet
			}
			int nside = (int) (MyAV.screenHeight*0.015);
			LinearLayout outerLayout = new LinearLayout(context);
			outerLayout.setGravity(Gravity.TOP|Gravity.CENTER);
			outerLayout.setId(50010);
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout innerLayout = new LinearLayout(context);
			innerLayout.setGravity(Gravity.TOP|Gravity.CENTER);
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			//show message
			LinearLayout ll1 = new LinearLayout(context);//layout for header message
			ll1.setGravity(Gravity.TOP|Gravity.CENTER);
			ll1.setBackgroundColor(Color.BLACK);
			TextView messageText = new TextView(context);
			messageText.setId(60010);
			messageText.setText(title);
			messageText.setTextColor(Color.WHITE);
			// The header and the status line share this size, for example 36 px on a 1000 px tall
			// screen, or 26 px when screenScale is below 1.0.
			int textSize=(int) (MyAV.screenHeight * 0.036);
			if (MyAV.screenScale<1.0) {
				textSize=(int) (MyAV.screenHeight * 0.026);
			}
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			messageText.setGravity(Gravity.TOP|Gravity.CENTER);
			ll1.addView(messageText);
			outerLayout.addView(ll1); //add itto main layout
			
			LinearLayout mainfields = new LinearLayout(context);//layout for username and password fields
			int fieldwidth=(int)(MyAV.screenWidth*0.60);
			// For example, on a 1000 px wide screen the fields get 600 px, or 950 px when
			// screenScale is below 1.0; the label then takes 20% (120 px or 190 px).
			if (MyAV.screenScale<1.0) {fieldwidth=(int)(MyAV.screenWidth*0.95);} //se field width to field right if not tablet
			mainfields.setLayoutParams(new TableRow.LayoutParams(fieldwidth,LayoutParams.WRAP_CONTENT));
			mainfields.setOrientation(LinearLayout.VERTICAL);
			
			//username field
			LinearLayout singlefield = new LinearLayout(context); //layout for label and entry
			singlefield.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout fieldlabel = new LinearLayout(context);
			fieldlabel.setLayoutParams(new TableRow.LayoutParams((int)(fieldwidth*0.2),LayoutParams.MATCH_PARENT));
			fieldlabel.setGravity(Gravity.CENTER_HORIZONTAL);
			// Each setGravity call replaces the earlier gravity, so only vertical centring is in
			// effect for the label.
			fieldlabel.setGravity(Gravity.CENTER_VERTICAL);
			//Username field
			TextView mt = new TextView(context);
			mt.setText("Username");
			mt.setTypeface(MyAV.typeface,Typeface.NORMAL);
			int labelSize=(int) (MyAV.screenHeight * 0.033);
			if (MyAV.screenScale<1.0) {
				labelSize=(int) (MyAV.screenHeight * 0.02);
			}
			mt.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
			fieldlabel.addView(mt);
			singlefield.addView(fieldlabel);
			
			EditText et = new EditText(context);
			// The username entry gets 70% of the field width, while the password entry below gets
			// 60%, which leaves room for the checkbox and its Show label.
			et.setWidth((int) (fieldwidth*0.70));
			et.setFocusable(true);
			et.setId(60001);
			et.setTag("TEXT");
			et.setContentDescription("");
			singlefield.addView(et);
			mainfields.addView(singlefield);
			
			//password field
			singlefield = new LinearLayout(context); //text entry with label
			singlefield.setOrientation(LinearLayout.HORIZONTAL);
			
			fieldlabel = new LinearLayout(context);
			fieldlabel.setLayoutParams(new TableRow.LayoutParams((int)(fieldwidth*0.2),LayoutParams.MATCH_PARENT));
			fieldlabel.setGravity(Gravity.CENTER_HORIZONTAL);
			fieldlabel.setGravity(Gravity.CENTER_VERTICAL);
			//Password field
			mt = new TextView(context);
			mt.setText("Password");
			mt.setTypeface(MyAV.typeface,Typeface.NORMAL);
			mt.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
			fieldlabel.addView(mt);
			singlefield.addView(fieldlabel);
			
			et = new EditText(context);
			et.setWidth((int) (fieldwidth*0.6));
			et.setFocusable(true);
			et.setId(60002);
			et.setTag("TEXT");
			et.setContentDescription("");
			//add check box to show password
			CheckBox cb = new CheckBox(context);
			// Checked before the listener is attached, so no callback fires here; the entry keeps
			// its default plain-text display, which matches the checked state.
			cb.setChecked(true); //show password checked
			cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            // Looked up by id through the activity rather than through the local variable,
		            // so it acts on whichever view currently holds id 60002.
		            EditText passwordField = (EditText) activity.findViewById(60002); //get then password field
		            if (passwordField!=null) {
			            if (isChecked) { //then show password
			            	passwordField.setTransformationMethod(null);
						} else {
							passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance()); //hide password
						}
					}
			    }
			});
			singlefield.addView(et);
			singlefield.addView(cb); //show password checkbox
			mt = new TextView(context);
			mt.setText("Show");
			mt.setTypeface(MyAV.typeface,Typeface.NORMAL);
			mt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (MyAV.screenHeight * 0.019));
			singlefield.addView(mt); //show label
			mainfields.addView(singlefield);
			
			//add cancel and OK buttons
			singlefield = new LinearLayout(context); //cancel and OK button row
			singlefield.setOrientation(LinearLayout.HORIZONTAL);
			singlefield.setGravity(Gravity.CENTER); //cetre the buttons
			RelativeLayout rel2 = new RelativeLayout(context);
			// Each button is a square 10% of the screen height on a side, for example 100 px on a
			// 1000 px tall screen.
			int buttonSize=(int)(MyAV.screenHeight*0.10);
			rel2.setLayoutParams(new TableRow.LayoutParams(buttonSize, buttonSize));
			rel2.addView(new CircleView(activity, buttonSize/2, 255, Color.WHITE, Color.BLACK, (int)(buttonSize*0.45), (int) (MyAV.screenHeight*0.007), "Cancel", Color.WHITE, MyAV.typeface,null,null,0)); //adds circular Cancel button for clicking
			RelativeLayout.LayoutParams lprel= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lprel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rel2.setTag("Cancel");
			rel2.setContentDescription("");
			rel2.setLayoutParams(new TableRow.LayoutParams(buttonSize, buttonSize));
			rel2.setOnClickListener(buttonClickListener);
			rel2.setGravity(Gravity.CENTER);
			//the cancel button is not added to the form
			
			rel2 = new RelativeLayout(context);
			rel2.setLayoutParams(new TableRow.LayoutParams(buttonSize, buttonSize));
			rel2.addView(new CircleView(activity, buttonSize/2, 255, Color.WHITE, Color.BLACK, (int)(buttonSize*0.45), (int) (MyAV.screenHeight*0.007), "OK", Color.WHITE, MyAV.typeface,null,null,0)); //adds circular OK button for clicking
			lprel= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lprel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rel2.setTag("OK");
			rel2.setContentDescription("");
			rel2.setLayoutParams(new TableRow.LayoutParams(buttonSize, buttonSize));
			rel2.setOnClickListener(buttonClickListener);
			rel2.setGravity(Gravity.CENTER);
			// Only this OK layout joins the button row, so the OK press is the only one that
			// reaches buttonClickListener.
			singlefield.addView(rel2);
			mainfields.addView(singlefield);
			innerLayout.addView(mainfields);							
			//draw the form
			innerLayout.setGravity(Gravity.CENTER);
			
			statusText.setText("");
			statusText.setTextColor(Color.RED);
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	
			statusText.setGravity(Gravity.CENTER);
			// Added before innerLayout, so the status line appears under the header and above the
			// entry fields.
			outerLayout.addView(statusText); //add status text to main outerLayout
			
			outerLayout.addView(innerLayout);
			outerLayout.setGravity(Gravity.CENTER);
			
			// Looked up again inside the runnable so the form goes into the 50001 area if one is
			// present when the UI thread runs this code.
			final RelativeLayout controlLayout = (RelativeLayout) activity.findViewById(50001);
			System.out.println("USERPASS==="+"mainarea2="+controlLayout);

			if (controlLayout!=null) {
				controlLayout.setGravity(Gravity.TOP|Gravity.CENTER);
				controlLayout.addView(outerLayout);
			} else {
				mainLayout.setGravity(Gravity.TOP|Gravity.CENTER);
				mainLayout.addView(outerLayout); //just add to main layout if control layout does not exist
			}
		}}); //on UI thread end
	}
	

	}

	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag(); //OK or Cancel
			// Both button layouts are tagged, so any other tag, including Cancel, skips the reads
			// and only hides the keyboard.
			if (tag.equals("OK")) {
				EditText usernameEditText=(EditText) activity.findViewById(60001);
				EditText passwordEditText=(EditText) activity.findViewById(60002);
				// A missing view leaves the stored value unchanged instead of clearing it.
				if (usernameEditText!=null) {username=usernameEditText.getText().toString();}
				if (passwordEditText!=null) {password=passwordEditText.getText().toString();}
			}
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs for every click, whichever button was pressed, so the keyboard opened for the
			// entries is dismissed.
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};
		
}
