/*
 * Shows a popup where the user picks a new colour for one device's button, and stores the choice.
 * showMenu records the caller's activity, context and device row. It then builds a title, a close
 * button and a ColorPickerPanel.ColorPickerView, and shows them centred over the activity's main
 * view. Clicks reach clickListener, which branches on the view's tag. A colour-change tag writes
 * SharedState.pickedColour into MyAV.devices and into the "BUTCOL" preference, and AVHOME closes
 * the popup and recreates the activity. showMenu has to run before any click, because the handler
 * reads the context, activity, index and popup that it sets.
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav_wear_trial.R;

import java.util.List;

/**
 * The views and the popup are built from the Activity and Context passed to showMenu, not from
 * this object's own activity state.
 */
public class ColourButtonMenu extends Activity {

    /**
     * Set by showMenu; addMenuButton and the colour-change branch both read it, so neither works
     * before showMenu has run.
     */
    Context context;
    public Activity activity;
    /**
     * Row of MyAV.devices that the colour-change handler writes column 48 of and reads the icon
     * (column 1) from.
     */
    int index=999;
    /**
     * A new PopupWindow is made on each showMenu call, and AVHOME dismisses whichever one was made
     * last.
     */
    public PopupWindow popup;

    /**
     * Shows the popup: a title, a close button and a square colour picker. Raises MyAV.menuDepth
     * by one, and the AVHOME handler resets it to 0.
     */
    public void showMenu(Activity a, int pos, Context c, int imageId, List<Integer> list ) {
        context=c;
        activity = a;
        // These must be assigned before addMenuButton is called below, because it builds its views
        // from this context.
        index=pos;

        System.out.println("color===button menu");

        int screenwidth=MyAV.screenWidth; //horizontal
        int screenheight=MyAV.screenHeight;
        double factor=MyAV.screenScale;
        int headingpadding=(int)(screenwidth*0.038);
        int basewidth;
        // For example, with a screen width of 1000: a scale of 1.2 gives 800, a scale of 2.0 gives
        // 1000, and a scale of 0.8 gives 500.
        if(factor<1.5){
            basewidth=(int)(screenwidth*0.8);
        }else{
            basewidth=screenwidth;
        }
        if(factor<1.0){
            basewidth=(int)(screenwidth*0.5);
            int buttonheight=(int)(basewidth*0.028);
        }

        int buttonpad=(int)(basewidth*0.015);
        int buttontextpad=(int)(basewidth*0.024);

        MyAV.menuDepth++;

        //Setup main table layout
        LinearLayout LL = new LinearLayout(context);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setBackgroundColor(0xffdedcdc);

        // The picker is a square whose sides are each half the screen width, for example 500 by
        // 500 on a 1000-wide screen.
        ColorPickerPanel.ColorPickerView pickerView = new ColorPickerPanel.ColorPickerView(a,context, 0, 0, (int)(screenwidth*0.5), (int)(screenwidth*0.5), imageId, list);

        LL.setId(50051);
        LL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LL.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);

        LinearLayout inner = new LinearLayout(context);
        inner.setGravity(Gravity.CENTER);
        inner.setOrientation(LinearLayout.VERTICAL);

        LL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout topbar = new LinearLayout(context);

        topbar.setOrientation(LinearLayout.HORIZONTAL);
        // On a 1000-wide screen this is 80 px, or 60 px below scale 1.0, and backsize is then 36
        // or 27.
        int buttonsize=(int)(screenwidth*0.08);
        if(factor<1.0){
            buttonsize=(int)(screenwidth*0.06);
        }
        int strokesize=(int)(screenwidth*0.005);
        int backsize=(int)(buttonsize*0.45);
        //Title
        LinearLayout paddhelper = new LinearLayout(context);
        LinearLayout staticbuttonresult = new LinearLayout(context);

        staticbuttonresult.setOrientation(LinearLayout.VERTICAL);
        topbar.addView(staticbuttonresult);
        int textsize=(int)(screenwidth*0.029);

        LinearLayout namespacer = new LinearLayout(context);

        TextView name = new TextView(context);
        String nameheading = "Please choose a new button colour for this device";
        name.setText(nameheading);
        name.setTextColor(Color.BLACK);
        name.setTypeface(MyAV.typeface,Typeface.NORMAL);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        // On small-scale screens the title shrinks from 0.029 to 0.019 of the width, for example
        // from 29 px to 19 px.
        if(factor<1.0){
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.019));
        }else{
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        }
        namespacer.setGravity(Gravity.CENTER_HORIZONTAL);
        namespacer.addView(name);
        topbar.addView(namespacer);

        //close button

        int close_buttonSize = (int) (buttonsize);


        LinearLayout closeButtons = new LinearLayout(context);

        closeButtons.setOrientation(LinearLayout.VERTICAL);

        // for close menu button interaction
        String close_asset="X";
        String close_action="AVHOME";
        String close_description="999";
        // Tag "AVHOME" routes the close button to the handler that resets menuLevel and recreates
        // the activity. The ring is white, and backsize is passed as the circle's
        // radius.
        this.addMenuButton(clickListener,closeButtons, close_buttonSize, null, close_asset, close_action,close_description, Color.WHITE, 0xffb4acac, Color.BLACK, 255, backsize,strokesize, "",0.55);
        closeButtons.setGravity(Gravity.RIGHT);
        topbar.addView(closeButtons);

        inner.addView(topbar);

        inner.addView(pickerView);

        LL.addView(inner);

        popup = new PopupWindow(this.activity);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        // The width is taken from the screen height and the height from the screen width. For
        // example, 1000 by 600 at scale 1.2 gives a popup 420 wide and 800 high.
        if(factor<1.0){
            popup.setWidth((int)(screenheight*0.9));
            popup.setHeight((int)(screenwidth*0.7));
        }else{
            popup.setHeight((int)(screenwidth*0.8));
            popup.setWidth((int)(screenheight*0.7));
        }

        popup.setContentView(LL);
        LL.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        // The activity's R.id.main view serves as the parent the popup is shown over, centred with
        // no offset.
        popup.showAtLocation((View) activity.findViewById(R.id.main), Gravity.CENTER, 0, 0);



    }

    //Button click listener
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags are set as Strings by addMenuButton; a tag of any other type would throw
            // ClassCastException here.
            String tag = (String) view.getTag();
            if (tag!=null) {
                if(tag.equals("CBUTTONCOLOURHANGE")){

                    // index is the row passed to showMenu; it still holds 999 if showMenu never
                    // ran.
                    MyAV.devices[index][48]=SharedState.pickedColour;
                    String icon =MyAV.devices[index][1];
                    String newColour = SharedState.pickedColour;
                    // "BUTCOL" holds entries of the form colour%@icon, joined by "----", in the
                    // private "UserInfo" preferences.
                    SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

                    String saved = prefs.getString("BUTCOL","");

                    // An empty or very short stored value, including the "" default, is replaced
                    // by a string holding only the new entry.
                    if(saved!=null && saved.length()>3){
                        //first check whether the icon already exists
                        if(saved!=null && (saved+"----").contains("%@"+icon+"----")){
                            //yes so need to replace this entry: the whole icon, after "%@" and before "----" or the end
                            int end=(saved+"----").indexOf("%@"+icon+"----"); //position of the "%@" before the icon
                            // For saved="red%@a----blue%@b" and icon "b": end=14 and lastIndexOf
                            // gives 6, so start=10. The result is "red%@a----" + newColour +
                            // "%@b".
                            int start=saved.lastIndexOf("----",end-1)+4;
                            // No "----" before the icon gives -1+4=3, so the entry is treated as
                            // starting at 0. For "red%@a", that yields substring(0,3)="red".
                            if(start<=4){
                                start=0;
                            }
                            // substring(end) keeps "%@icon" and every entry after it, so only the
                            // colour in front of this icon changes.
                            saved=saved.substring(0,start)+newColour+saved.substring(end); //only this entry
                        }else{
                            //does not exist so can just append
                            saved+="----"+newColour+"%@"+icon;
                        }

                    }else{
                        saved=newColour+"%@"+icon;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BUTCOL",saved);
                    // commit writes synchronously and returns a success flag, which is not checked
                    // here.
                    editor.commit();
                }
                if(tag.equals("AVHOME")){
                    MyAV.menuDepth=0;
                    popup.dismiss();
                    activity.recreate();
                }
                if(tag.equals("MENUBACK")){
                    // A full back press is a down event followed by an up event, both sent to the
                    // activity.
                    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                    activity.dispatchKeyEvent(back);
                    KeyEvent back1 = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK);
                    activity.dispatchKeyEvent(back1);
                }
            }
        }
    };

    //Button touch listener
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Dims a tagged view while it is pressed and restores it on release or cancel. It returns
        // false so the click listener still receives the click.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            String tag = (String) v.getTag();
            if (tag!=null) {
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
                }
            }
            return false;
        }
    };


    /**
     * Builds a square button r by r holding a CircleView whose size argument is r/2. The action
     * becomes the tag that clickListener switches on, and the description becomes the content
     * description.
     */
    public void addMenuButton(View.OnClickListener cl,LinearLayout table, int r, String resource,String value,String action, String description, int ringColor, int fillColor, int textcolor, int opacity, int radius,int strokesize,  String subtitle, double textOffset) {

        RelativeLayout button = new RelativeLayout(context);
        TableRow.LayoutParams lparams0;
        Bitmap icon=null;
        if(resource!=null) {
            // The icon is loaded from MyAV.resourcePath + "images/" + resource + ".png" only when
            // a resource name is given.
            icon = MyAV.loadBitmap(resource, MyAV.resourcePath + "images/" + resource + ".png");
        }
        lparams0 = new TableRow.LayoutParams(r, r);
        button.setLayoutParams(lparams0);
        button.addView(new CircleView(context, r/2,opacity, fillColor, ringColor, radius, strokesize, value, textcolor,MyAV.typeface,icon,subtitle,textOffset));
        ViewGroup.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((RelativeLayout.LayoutParams) lparams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.setTag(action);
        button.setContentDescription(description);

        button.setLayoutParams(new TableRow.LayoutParams(
                r,
                r));
        // The press-dimming touch listener is attached only together with a click listener.
        if (cl!=null)
        {
            button.setOnClickListener(cl);
            button.setOnTouchListener(touchListener);
        }
        else
        {
            button.setAlpha(200);
        }

        button.setGravity(Gravity.CENTER_HORIZONTAL);

        table.addView(button);
    }

}
