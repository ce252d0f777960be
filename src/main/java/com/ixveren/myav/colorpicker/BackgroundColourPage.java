/*
 * Builds a full-screen page for picking one device's background colour, then saves the choice.
 * buildLayout clears the given parent and fills it with a menu bar (back button, title, close
 * button), a colour picker seeded from the device's stored colour, an Update button and a preview
 * box. Both listeners read the fields that buildLayout sets, so it must run before any button is
 * tapped. Update copies SharedState.pickedColour into the in-memory device table and into the
 * BACKCOL preference string. Close resets the menu depth and recreates the activity, and back
 * sends a back key press to it.
 */
package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav.widgets.RoundRectTextView;

public class BackgroundColourPage {
	/**
	 * activity, context and deviceIndex are set by each buildLayout call and read later by
	 * clickListener when a button is tapped.
	 */
	public Activity activity;
    Context context;
    int deviceIndex = 999;

    /**
     * This clears parent and rebuilds the page. It also increments MyAV.menuDepth, which AVHOME resets to
     * 0.
     */
    public void buildLayout(Activity a , int PN , Context c , RelativeLayout parent,int deviceIndex) {
		this.deviceIndex = deviceIndex;
        context = c;
        activity = a;

		int screenHeight = MyAV.screenHeight;
		int screenWidth = MyAV.screenWidth;
        double userScale = MyAV.screenScale;
        int textScale = (int)(screenHeight * 0.038);
		int colorPickerWidth = screenHeight;
        int swatchBoxSize;
		
		// The second test overrides the first: screenHeight=1000 gives 800 below scale 1.5 and 500 below
		// 1.0.
		if (userScale < 1.5) {
			colorPickerWidth = (int)(screenHeight * 0.8);
		}
		if (userScale < 1.0) {
			colorPickerWidth = (int)(screenHeight * 0.5);
            swatchBoxSize = (int)(colorPickerWidth * 0.028);
		}

        int colorPickerRectWidth = (int)(colorPickerWidth * 0.015);
        swatchBoxSize = (int)(colorPickerWidth * 0.024);



        // Counted once per build, so rebuilding this page counts again; in this file only the
        // AVHOME action sets it back to 0.
        MyAV.menuDepth++;

        // Clearing first means a repeated call replaces the old page instead of stacking a second
        // one on top of it.
        parent.removeAllViewsInLayout();
        LinearLayout iC = new LinearLayout(context);
        iC.setOrientation(LinearLayout.VERTICAL);		// We arrange the namebar vertically so we can contain the sub-bar in it.
		iC.setId(50051);
		iC.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iC.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		iC.setBackgroundColor(0xffdedcdc);

        LinearLayout bigI = new LinearLayout(context);
        bigI.setGravity(Gravity.CENTER);
        bigI.setOrientation((LinearLayout.VERTICAL));


        // Now we do the menubar

        LinearLayout menuBar = new LinearLayout(context);
		menuBar.setOrientation(LinearLayout.HORIZONTAL);
		// For screenHeight=1000 the tabs are 80 px square, or 60 px when the user scale is below
		// 1; icons get 45% of that, 36 or 27 px.
		int tabSize = (int) (screenHeight * 0.08);
		if (userScale < 1) {
			tabSize  = (int) (screenHeight * 0.06);
		}

		menuBar.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabSize));

		int circleTextSize = (int)(screenHeight * 0.005);
		int iconSize = (int)(tabSize * 0.45);

		LinearLayout tabTouchBox = new LinearLayout(context);
		LinearLayout tabTouchBoxHorizontal = new LinearLayout(context);

		tabTouchBoxHorizontal.setOrientation(LinearLayout.VERTICAL);
		// The back button carries the MENUBACK tag that clickListener dispatches on, with the
		// device index as its content description.
		addMenuButton(clickListener,tabTouchBoxHorizontal,tabSize, "back", null, "MENUBACK",""+ deviceIndex,0xFFFFFFFF,0xffb4acac,0xFF000000,0XFF,iconSize,circleTextSize,"",0.55);

		menuBar.addView(tabTouchBoxHorizontal);

		// The Title

		int titleWidth = screenWidth - (tabSize*2);
		// The title takes the width left after the two square tabs, so with screenWidth=1920 and
		// tabSize=80 it is 1760 px wide.
		LinearLayout text = new LinearLayout(context);
		text.setLayoutParams(new TableRow.LayoutParams(titleWidth,tabSize));

		TextView title = new TextView(context);
		String Title = "Please choose a new background colour for this device";

		title.setText(Title);
		title.setTextColor(0xff000000);
		title.setTypeface(MyAV.typeface, Typeface.NORMAL);
		title.setGravity(Gravity.CENTER_HORIZONTAL);

		if (userScale < 1) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(screenHeight * 0.019));
		} else {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(screenHeight * 0.029));
		}

		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.addView(title);
		menuBar.addView(text);


        // Now the close button for the page
        tabTouchBoxHorizontal = new LinearLayout(context);
        tabTouchBoxHorizontal.setOrientation(LinearLayout.VERTICAL);
        // Tagged AVHOME, so a tap resets the menu depth and recreates the activity; it shows the
        // text X instead of an icon.
        addMenuButton(clickListener,tabTouchBoxHorizontal,tabSize, null, "X", "AVHOME","999",0xFFFFFFFF,0xffb4acac,0xFF000000,0XFF,iconSize,circleTextSize,"",0.55);

		tabTouchBoxHorizontal.setGravity(Gravity.RIGHT);
		menuBar.addView(tabTouchBoxHorizontal);


		iC.addView(menuBar);


        // Column 49 of the device row holds its background colour as a string for
        // Color.parseColor, and a missing value falls back to white. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        String selColour = MyAV.devices[deviceIndex][49];
        if (selColour == null)
            selColour = "#FFFFFF";

        int color = Color.parseColor(selColour);
        int hue = color;
        int sharedColorHue = hue;


        // The picker gets the parsed colour as both its hue and colour arguments and a square of
        // half the screen height. It also gets the id 50202, the same id given to the preview box
        // b1 below.
        ColorPickerPanel.ColorPickerView picker = new ColorPickerPanel.ColorPickerView(activity,context,sharedColorHue, color, (int) (screenHeight*0.5), (int) (screenHeight * 0.5), 50202, null);
        bigI.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bigI.addView(picker);
		bigI.setGravity(Gravity.CENTER);
        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);


        RelativeLayout b = new RelativeLayout(context);
        // On a 1920x1000 screen the Update button box is 384 by 100 px, and its rounded rectangle
        // is drawn at 95% of that.
        int updateWidth = (int)(screenWidth * 0.2);
        int updateHeight = (int)(screenHeight *0.1);
        int circleSize = 35;
        TableRow.LayoutParams c1TableRowParams = new TableRow.LayoutParams(updateWidth, updateHeight);
        b.setLayoutParams(c1TableRowParams);
        RoundRectTextView rr = new RoundRectTextView(context,(int)(updateHeight * 0.05),255,Color.WHITE,Color.BLACK,circleSize,(int)(updateWidth * 0.95),(int)(updateHeight * 0.95),(int)(screenHeight * 0.015),"Update",Color.WHITE,MyAV.typeface);
        b.addView(rr);
        RelativeLayout.LayoutParams c1LayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        c1LayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The tag routes taps to the CHANGEBACKGROUNDCOLOUR branch of clickListener, and
        // touchListener dims the button while it is pressed.
        b.setOnTouchListener(touchListener);
        b.setTag("CHANGEBACKGROUNDCOLOUR");
        b.setContentDescription("0");
        b.setLayoutParams(new TableRow.LayoutParams(updateWidth, updateHeight));
        b.setOnClickListener(clickListener);
        buttonBar.addView(b);

        RelativeLayout b1 = new RelativeLayout(context);
        b1.setId(50202);
        // The preview starts as the device's current colour; for screenHeight=1000 the box is 180
        // by 150 px.
        b1.setBackgroundColor(color);
        TableRow.LayoutParams b1params = new TableRow.LayoutParams((int)(screenHeight*0.18),(int)(screenHeight*0.15));
        b1.setLayoutParams(b1params);
        b1.setGravity(Gravity.CENTER);
        buttonBar.addView(b1);

        buttonBar.setGravity(Gravity.CENTER);

        bigI.addView(buttonBar);


        iC.addView(bigI);


        parent.addView(iC);
    }

    /**
     * Gives pressed feedback to tagged views: half transparent on down, opaque again on up or
     * cancel. Returning false leaves the event unconsumed, so the click listener still receives
     * the tap.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String tag = (String)v.getTag();
            if (tag != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1.0f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                }
            }
            return (false);

        }
    };


    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each tag is tested in turn with no else, but a view carries one tag, so at most one
            // branch runs.
            String action = (String) v.getTag();
            if (action != null) {

                if (action.equals("CHANGEBACKGROUNDCOLOUR")) {
                    // The colour comes from SharedState.pickedColour and is stored both in
                    // memory and in preferences.
                    MyAV.devices[deviceIndex][49] = SharedState.pickedColour;
                    // here we update the default colour

                    String theDevice = MyAV.devices[deviceIndex][1];
                    String colourToSave = SharedState.pickedColour;

                    // BACKCOL holds entries of the form colour%@device joined by "----", e.g.
                    // "#FF0000%@Hall----#00FF00%@TV"; the positions in the comment further down
                    // use this string.
                    SharedPreferences savedValues = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    String userInfo = savedValues.getString("BACKCOL", "");

                    String newSet = "";
                    // A stored value of three characters or fewer is treated as empty and replaced
                    // by a single entry for this device.
                    if (userInfo == null || userInfo.length() <= 3) {
                        newSet = colourToSave +"%@" +theDevice;
                    } else {
                        // Appending "----" makes the last entry end in the separator too, so the
                        // device name must match whole, up to the separator.
                        if (userInfo != null && (userInfo + "----").contains("%@" + theDevice + "----")) {
                            // pos points at the "%@" before the whole device name, so "TV" is not
                            // found inside "Living TV". For "TV" in the example, pos is 24. The
                            // previous "----" is at 13, so start is 17, and substring(17,24) is
                            // "#00FF00". When there is no "----", start is 3 and is reset to 0.
                            int pos = (userInfo + "----").indexOf("%@" + theDevice + "----");
                            int start = userInfo.lastIndexOf("----",pos - 1) +4;
                            if (start <= 4)
                                start = 0;
                            // only this entry's colour is swapped
                            newSet = userInfo.substring(0,start) + colourToSave + userInfo.substring(pos);
                        } else {
                            // A device with no entry yet is added at the end, and the other
                            // entries stay unchanged.
                            newSet = userInfo + "----" + colourToSave + "%@" + theDevice;
                        }
                    }
                    SharedPreferences.Editor edit = savedValues.edit();
                    edit.putString("BACKCOL", newSet);
                    // commit writes synchronously, so the new value is stored before onClick
                    // returns.
                    edit.commit();

                }


				if (action.equals("AVHOME")) {
					MyAV.menuDepth = 0;
					// recreate destroys and rebuilds the activity, which discards this page along
					// with the rest of its view tree.
					activity.recreate();
				}
				if (action.equals("MENUBACK")) {
					// A down and an up event are sent as a pair so the activity handles them as
					// one complete back press.
					KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(downEvent);
					KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(upEvent);
				}

            }
        }
    };


	/**
	 * Wraps a CircleView in a size-by-size RelativeLayout, tags it and appends it to parent. The
	 * circle gets size/2 as its first size argument. The bitmap, if any, is loaded from
	 * images/<image>.png under MyAV.resourcePath, and a null image gives a text-only button.
	 */
	public void addMenuButton(View.OnClickListener cl,LinearLayout parent,int size, String image, String text, String tag, String contentDescription, int ringColor,int fillColor,int textColor,int alpha,int radius, int strokeWidth,String pathText,double textOffset) {
		Bitmap icon = null;

		if (image != null)
			icon = MyAV.loadBitmap(image,MyAV.resourcePath+"images/"+image+".png");


		RelativeLayout b = new RelativeLayout(context);

		b.setLayoutParams(new TableRow.LayoutParams(size,size));
		CircleView circle = new CircleView(context, (int)(size/ 2), alpha, fillColor, ringColor, radius, strokeWidth, text, textColor, MyAV.typeface, icon, pathText, textOffset);
		b.addView(circle);
		RelativeLayout.LayoutParams c1LayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		c1LayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		b.setTag(tag);
		b.setContentDescription(contentDescription);
		b.setLayoutParams(new TableRow.LayoutParams(size,size));
		// Only buttons given a listener react to taps and get the pressed dimming.
		if (cl != null) {
			b.setOnClickListener(cl);
			b.setOnTouchListener(touchListener);
		} else {
			b.setAlpha(200.0f);
		}
		b.setGravity(Gravity.CENTER_HORIZONTAL);
		parent.addView(b);
	}
}
