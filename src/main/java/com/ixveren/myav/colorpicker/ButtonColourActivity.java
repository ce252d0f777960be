/*
 * Builds a full-screen menu inside a given RelativeLayout for choosing one device's button colour.
 * The menu has a title bar with back and close buttons, a ColorPickerView, an Update button and a
 * tinted preview swatch. The picker writes the chosen hex string into SharedState.pickedColour.
 * Pressing Update copies that string into MyAV.devices[slot][48] and merges it into the "BUTCOL"
 * preference string. Back replays a back key press to the host activity, while close resets
 * MyAV.menuDepth and recreates that activity.
 */
package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

/**
 * clickListener reads deviceIndex, context and hostActivity, which only showColourMenu sets. That method
 * must therefore run before any of its buttons can be clicked.
 */
public class ButtonColourActivity extends Activity {
    /**
     * The activity that receives the synthetic back key presses and is recreated by the close
     * button.
     */
    public Activity hostActivity;
    /**
     * Holds 999 until showColourMenu replaces it with the slot; clickListener uses it as the row
     * of MyAV.devices to read and update.
     */
    int deviceIndex=999;
    /**
     * Used to build every view here and to open the "UserInfo" preferences when Update is pressed.
     */
    Context context;


    /**
     * Empties baseView and fills it with the whole menu, raising MyAV.menuDepth by one each time
     * it runs.
     */
    public void showColourMenu(Activity activity, int margin,final Context con,RelativeLayout baseView,int slot){

            deviceIndex=slot;
            context=con;
            hostActivity=activity;
            System.out.println("color===button menu");

            int screenHeight= MyAV.screenHeight;
            int screenWidth=MyAV.screenWidth;
            double screenScale = MyAV.screenScale;
            int crossSize=(int)(.038*screenHeight);
            int baseSize;
            // baseSize is 80% of the screen height below scale 1.5 and the full height otherwise;
            // below scale 1 the next line halves it. For example, a height of 1000 at scale 1.2
            // gives 800, so insetDistance is 12 and txtSize is 19.
            if(screenScale<1.5) baseSize = (int) (screenHeight * 0.8);
            else baseSize = screenHeight;
            if(screenScale<1){baseSize=(int)(screenHeight *0.5);int twid=(int)(baseSize*.028);}
            int insetDistance = (int) (baseSize * 0.015),txtSize=(int) (baseSize * 0.024);
            final RelativeLayout background=baseView;
            // The close button resets this depth to 0.
            MyAV.menuDepth=MyAV.menuDepth+1;
            // Clears whatever menu was showing before, so repeated calls do not stack layouts.
            background.removeAllViewsInLayout();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(0xFFDEDCDC);

            // Column 48 holds the device's colour as a string; Color.parseColor throws
            // IllegalArgumentException if it is not a colour it recognises. The parsed value seeds
            // both the picker and the preview tint.
            int buttonColour=Color.parseColor(MyAV.devices[deviceIndex][48]);
            // The picker is a square of half the screen height. The id 50202 names the preview
            // swatch it recolours, and the null target list puts it in preview mode rather than
            // sending device commands.
            final ColorPickerPanel.ColorPickerView view=new ColorPickerPanel.ColorPickerView(activity,context,buttonColour,buttonColour,(int) (screenHeight *0.5), (int) (screenHeight *0.5),50202, null);
            layout.setId(50051);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            LinearLayout outertab = new LinearLayout(context);outertab.setGravity(Gravity.CENTER);
            outertab.setOrientation(LinearLayout.VERTICAL);

            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);  //title bar
            // Title bar buttons are 8% of the screen height, or 6% on screens with a scale below
            // 1.
            int buttonsize=(int)(screenHeight*.08);
	    if(screenScale<1)buttonsize=(int)(screenHeight*.06);
            inner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonsize));
            // The circle radius is 45% of the button size, so a 80 px button gets a radius of 36.
            int strokeSize=(int)(screenHeight *0.005);int radius=(int) (buttonsize*0.45);

            new LinearLayout(context);
            LinearLayout titleLM = new LinearLayout(context);
            titleLM.setOrientation(LinearLayout.VERTICAL);
            int fillColour=0xFFB4ACAC;
            // A back button whose tag MENUBACK selects the back key branch in clickListener; its
            // description carries the slot number.
            addMenuButton(clickListener, titleLM, buttonsize, "back", null, "MENUBACK", "" + deviceIndex, Color.WHITE, fillColour, Color.BLACK, 255, radius,strokeSize, "", 0.55);
            inner.addView(titleLM);
            LinearLayout linLayout = new LinearLayout(context);

            // Takes the screen width minus two button widths, leaving room for the back and close
            // buttons on either side.
            linLayout.setLayoutParams(new TableRow.LayoutParams(screenWidth -buttonsize*2, buttonsize));  //middle of the bar

            TextView title = new TextView(context);
            title.setText("Please choose a new button colour for this device");
            title.setTextColor(Color.BLACK);
            title.setTypeface(MyAV.typeface, Typeface.NORMAL);
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            // Sizes are in raw pixels: 1.9% of the screen height on small screens and 2.9%
            // otherwise.
            if (screenScale<1)title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenHeight * 0.019));
            else  title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenHeight * 0.029));
            linLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linLayout.addView(title);
            inner.addView(linLayout);

            LinearLayout closeLoc = new LinearLayout(context);
            closeLoc.setOrientation(LinearLayout.VERTICAL);
            // A close button with the text "X", whose tag AVHOME makes clickListener reset the
            // menu depth and recreate the host activity.
            addMenuButton(clickListener, closeLoc, buttonsize, null, "X", "AVHOME", "999", Color.WHITE, fillColour, Color.BLACK, 255, radius, strokeSize, "", 0.55);
            closeLoc.setGravity(Gravity.RIGHT);
            inner.addView(closeLoc);

            outertab.addView(inner);

            // The picker sits directly below the title bar.
            outertab.addView(view);

            LinearLayout scroller = new LinearLayout(context);
            scroller.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout buttongen = new RelativeLayout(context);
            int buttonWidth=(int)(screenWidth*0.2);
            // buttonsize is reused here for the Update row, now at 10% of the screen height.
            buttonsize=(int)(screenHeight*.1);
            buttongen.setLayoutParams(new TableRow.LayoutParams(buttonWidth, buttonsize));
            buttongen.addView(new RoundRectTextView(context, (int)(.05*buttonsize), 255,
                    Color.WHITE, Color.BLACK, 35, (int)(buttonWidth* 0.95),(int)(buttonsize* 0.95),(int) (screenHeight * 0.015), "Update", Color.WHITE, MyAV.typeface));

            RelativeLayout.LayoutParams lpe = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            lpe.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            buttongen.setOnTouchListener(touchListener);
            // This tag is the exact string clickListener compares against to save the colour.
            buttongen.setTag("CBUTTONCOLOURHANGE");
            buttongen.setContentDescription(0+ "");
            buttongen.setLayoutParams(new TableRow.LayoutParams(buttonWidth, buttonsize));
            buttongen.setOnClickListener(clickListener);

            scroller.addView(buttongen);

            RelativeLayout emptyHanger = new RelativeLayout(context);
            // The preview swatch is a bitmap tinted by multiplying with the colour. A colour of 0
            // (fully transparent) leaves it untinted.
            Bitmap bg_mat=MyAV.loadBitmap("btn_rectangle0", MyAV.resourcePath + "images/btn_rectangle0.png");
            Drawable drawable = new BitmapDrawable(bg_mat);
            if (buttonColour != 0) {
                drawable.setColorFilter(buttonColour, PorterDuff.Mode.MULTIPLY);
            }

            // the picker recolours this preview through its id
            emptyHanger.setId(50202);
            emptyHanger.setBackgroundDrawable(drawable);
            // Fixed at 18% by 15% of the screen height, independent of the picker size.
            emptyHanger.setLayoutParams(new TableRow.LayoutParams((int)(screenHeight *0.18), (int)(screenHeight *0.15)));
            emptyHanger.setGravity(Gravity.CENTER);
            scroller.addView(emptyHanger);

            scroller.setGravity(Gravity.CENTER);
            outertab.addView(scroller);
            layout.addView(outertab);
            // Attaches the finished tree; nothing is visible until this line runs.
            background.addView(layout);

    }

    /**
     * `tag` is the action key and `desc` becomes the content description. Without a click
     * listener, no click or touch listener is attached.
     */
    public void addMenuButton(View.OnClickListener clickListener, LinearLayout background, int size, String img, String text, String tag,
                              String desc, int ringColor, int fillColor, int textColor, int alpha, int radius, int strokeSize, String pathText, double textOffset) {

        RelativeLayout rl = new RelativeLayout(context);
        Bitmap bm = null;
        if(img!=null) bm=MyAV.loadBitmap(img, MyAV.resourcePath + "images/" + img + ".png");
        rl.setLayoutParams(new TableRow.LayoutParams(size, size));
        rl.addView(new CircleView(context, (int) (size / 2), alpha, fillColor, ringColor, radius, strokeSize, text, textColor, MyAV.typeface, bm, pathText, textOffset));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.setTag(tag);
        rl.setContentDescription(desc);
        rl.setLayoutParams(new TableRow.LayoutParams(size, size));
        if (clickListener != null) {
            rl.setOnClickListener(clickListener);
            rl.setOnTouchListener(this.touchListener);
        } else rl.setAlpha(200);

        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        background.addView(rl);
    }


    /**
     * Dispatches on the view's tag with independent string checks, so an untagged view does
     * nothing. A tag that is not a String would throw ClassCastException at the cast.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (tag != null) {
                if (tag.equals("CBUTTONCOLOURHANGE")) {
                    // Takes whatever the picker last wrote to SharedState.pickedColour, both for
                    // the in-memory setting and for the stored list.
                    MyAV.devices[deviceIndex][48] = SharedState.pickedColour;
                    String deviceName = MyAV.devices[deviceIndex][1];
                    String newColour = SharedState.pickedColour;
                    // The list of colours lives under the key "BUTCOL" in the private "UserInfo"
                    // preferences, and "" stands for no list yet.
                    SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    String saved = prefs.getString("BUTCOL", "");
                    String updated;
                    // saved entries look like "colour%@device", joined by "----"
                    if (saved != null && saved.length() > 3) {
                        if (saved != null && (saved + "----").contains("%@" + deviceName + "----")) {
                            // end points at the "%@" before the whole device name (so "Fan" is
                            // not found in "Ceiling Fan"), and start is just after the preceding
                            // "----". In "#112233%@Lamp----#445566%@Fan", Fan gives end 24 and
                            // start 17, so "#445566" is swapped out. For the first entry,
                            // lastIndexOf returns -1 and start becomes 3; the start <= 4 test then
                            // resets it to 0.
                            int end = (saved + "----").indexOf("%@" + deviceName + "----");
                            int start = saved.lastIndexOf("----", end - 1) + 4;
                            // saved.substring(end) keeps "%@" plus the device name and everything
                            // after it, so only that entry's colour text changes.
                            updated = saved.substring(0, start <= 4 ? 0 : start) + newColour + saved.substring(end);
                        } else {
                            // If the device has no entry yet, the new one is appended after a
                            // separator.
                            updated = saved + "----" + newColour + "%@" + deviceName;
                        }
                    } else {
                        updated = newColour + "%@" + deviceName;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BUTCOL", updated);
                    // commit writes synchronously and returns a success flag, which is not checked
                    // here.
                    editor.commit();
                }
                if (tag.equals("AVHOME")) {
                    MyAV.menuDepth = 0;
                    // Recreating the host activity rebuilds its interface from scratch, which
                    // discards this menu.
                    hostActivity.recreate();
                }
                if (tag.equals("MENUBACK")) {
                    // A down event followed by an up event makes the host handle this as a
                    // complete back key press.
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    hostActivity.dispatchKeyEvent(down);
                    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    hostActivity.dispatchKeyEvent(up);
                }
            }
        }
    };

    /**
     * Dims a tagged view to half opacity while it is pressed and restores it on release or cancel.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((String) v.getTag() != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener on the same view
            // still fires.
            return false;
        }
    };

}
