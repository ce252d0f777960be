/*
 * Shows a settings popup for one light in SharedState.deviceList and edits that row in place.
 * showSettings reads the row's name, description, profile, group and shortcut flag. It then builds
 * a title with a close button, a group radio row, a profile radio row when more than one profile
 * exists, and a shortcut-bar checkbox. Radio clicks and the checkbox write their choices straight
 * back into the row as strings: index 14 for the group, 13 for the profile and 15 for the shortcut
 * flag. Dismissing the popup runs dismissListener, which builds a TableCopier for
 * "lightingsettings" and recreates the activity.
 */
package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.storage.TableCopier;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav_wear_trial.R;

import java.util.List;

/**
 * The views and the popup are built from the Activity and Context passed to showSettings, not from
 * this object's own activity state.
 */
public class LightSettingsMenu extends Activity {

    Context context;
    public Activity activity;
    int index=999;
    public PopupWindow popup;

    /**
     * position selects the row in SharedState.deviceList; the radio buttons carry it in their
     * content description so the click handler can find the row again.
     */
    public void showSettings(Activity a, int pos, Context c, final int position) {
        List<String> device = SharedState.deviceList.get(position);
        String devicename=device.get(4);
        String description=device.get(3);
        // Fields 13 and 14 must hold integer strings, or parseInt throws NumberFormatException
        // before any view is built.
        int currentprofile = Integer.parseInt(device.get(13));
        int currentgroup = Integer.parseInt(device.get(14));
        // parseBoolean yields true only for "true", ignoring case; any other value, including
        // null, gives false.
        boolean addtobar = Boolean.parseBoolean(device.get(15));
        context=c;
        activity = a;

        int screenwidth=MyAV.screenWidth; //horizontal
        int screenheight=MyAV.screenHeight;
        double factor=MyAV.screenScale;
        int headingpadding=(int)(screenwidth*0.038);
        // With a 1000-wide screen, scale 1.2 gives 800, scale 2.0 gives 1000 and scale 0.8 gives
        // 500. The label and checkbox text sizes below scale from this value, for example 0.033 ×
        // 800 ≈ 26 px.
        int basewidth=factor<1.5 ? (int)(screenwidth*0.8) : screenwidth;
        if(factor<1.0){
            basewidth=(int)(screenwidth*0.5);
            int buttonheight=(int)(basewidth*0.028);
        }

        int buttonpad=(int)(basewidth*0.015);
        int buttontextpad=(int)(basewidth*0.024);

        //Setup main table layout
        LinearLayout LL = new LinearLayout(context);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setBackgroundColor(0xffdedcdc);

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
        int buttonsize=(int)(screenwidth*0.08);
        if(factor<1.0){
            buttonsize=(int)(screenwidth*0.06);
        }
        int strokesize=(int)(screenwidth*0.005);
        int backsize=(int)(buttonsize*0.45);
        //Title
        LinearLayout namespacer = new LinearLayout(context);

        TextView name = new TextView(context);
        String nameheading = "Settings for "+devicename + "\n" + description;
        name.setText(nameheading);
        name.setTextColor(Color.BLACK);
        name.setTypeface(MyAV.typeface,Typeface.NORMAL);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        int textsize=(int)(screenwidth*0.029);
        if(factor<1.0){
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.019));
        }else{
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        }
        namespacer.setGravity(Gravity.CENTER_HORIZONTAL);
        namespacer.addView(name);
        topbar.addView(namespacer);
        topbar.setGravity(Gravity.CENTER_HORIZONTAL);

        //close button

        int close_buttonSize = buttonsize;


        LinearLayout closeButtons = new LinearLayout(context);

        closeButtons.setOrientation(LinearLayout.VERTICAL);

        // for close menu button interaction
        String close_asset="X";
        String close_action="AVHOME";
        String close_description="999";
        // backsize goes into the parameter named textsize, which fills the same CircleView
        // argument that ColourButtonMenu fills with its radius.
        this.addMenuButton(clickListener,closeButtons, close_buttonSize, null, close_asset, close_action,close_description, Color.WHITE, 0xffb4acac, Color.BLACK, 255, backsize,strokesize, "",0.55);
        closeButtons.setGravity(Gravity.RIGHT);
        topbar.addView(closeButtons);

        inner.addView(topbar);
        //groupsettings
        HorizontalScrollView hScroll = new HorizontalScrollView(context);

        RadioGroup radioGroup = new RadioGroup(context); //create the RadioGroup
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);

        TextView grouplabel = new TextView(context);
        grouplabel.setText("Group ");
        grouplabel.setTypeface(MyAV.typeface,Typeface.NORMAL);
        grouplabel.setTextColor(Color.BLACK);
        grouplabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(basewidth * 0.033));

        radioGroup.addView(grouplabel);
        RadioButton rdbtn = new RadioButton(context);
        // Six choices: index 0 is shown as "None" and 1 to 5 by their number; the index is what
        // gets stored.
        for(int i=0;i<6;i++){
            rdbtn = new RadioButton(context);
            if(i==0){
                rdbtn.setText("None");
            }else{
                rdbtn.setText(i+"");
            }
            rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.028));
            // A tag such as "GROUP-3" splits on "-" in the click handler into ["GROUP","3"], and
            // "3" is written to field 14.
            rdbtn.setTag("GROUP-"+i);
            rdbtn.setContentDescription(""+position);
            rdbtn.setOnClickListener(clickListener);
            rdbtn.setTypeface(MyAV.typeface,Typeface.NORMAL);
            rdbtn.setTextColor(Color.BLACK);
            radioGroup.addView(rdbtn);
            // A stored group outside 0 to 5, such as 999, leaves no button checked.
            if (i==currentgroup && currentgroup!=999) {
                rdbtn.setChecked(true);
            }else{
                rdbtn.setChecked(false);
            }
        }

        hScroll.addView(radioGroup);
        inner.addView(hScroll);

        TextView grouphints = new TextView(context);
        grouphints.setText("Group lights together (within this profile)");
        grouphints.setTypeface(MyAV.typeface,Typeface.ITALIC);
        grouphints.setTextColor(Color.BLACK);
        grouphints.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.02));
        grouphints.setGravity(Gravity.CENTER_HORIZONTAL);
        inner.addView(grouphints);

        // The profile row appears only when there are at least two profile names.
        int tablecount = MyAV.profileNames.size();
        if(tablecount>1){
            //display whether user wants to fix this light to a profile
            HorizontalScrollView sScroll = new HorizontalScrollView(context);

            RadioGroup profileGroup = new RadioGroup(context); //create the RadioGroup
            profileGroup.setOrientation(RadioGroup.HORIZONTAL);

            TextView udeviceprofile = new TextView(context);
            udeviceprofile.setText("Profile ");
            udeviceprofile.setTypeface(MyAV.typeface,Typeface.NORMAL);
            udeviceprofile.setTextColor(Color.BLACK);
            udeviceprofile.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(basewidth * 0.033));

            profileGroup.addView(udeviceprofile);

            RadioButton srdbtn = new RadioButton(context);
            // The loop starts at 1, so profile index 0 is never offered. Each label shows the name
            // and its index, for example "Home(2)".
            for(int i=1;i<tablecount;i++){
                srdbtn = new RadioButton(context);
                srdbtn.setText(MyAV.profileNames.get(i)+"("+i+")");
                srdbtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.028));
                srdbtn.setTag("PROFILE-"+i);
                srdbtn.setContentDescription(""+position);
                srdbtn.setOnClickListener(clickListener);
                srdbtn.setTypeface(MyAV.typeface,Typeface.NORMAL);
                srdbtn.setTextColor(Color.BLACK);
                profileGroup.addView(srdbtn);
                // As with groups, a stored profile that matches no offered index, such as 999 or
                // 0, leaves no button checked.
                if (i==currentprofile && currentprofile!=999) {
                    srdbtn.setChecked(true);
                }else{
                    srdbtn.setChecked(false);
                }
            }
            sScroll.addView(profileGroup);
            inner.addView(sScroll);
            TextView udeviceperm = new TextView(context);
            udeviceperm.setText("Assign this light to a specfic profile, it will no longer appear in this profile");
            udeviceperm.setTypeface(MyAV.typeface,Typeface.ITALIC);
            udeviceperm.setTextColor(Color.BLACK);
            udeviceperm.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.02));
            udeviceperm.setGravity(Gravity.CENTER_HORIZONTAL);
            inner.addView(udeviceperm);
        }

        //Shortcut bar
        CheckBox shortbar = new CheckBox(context);


        if(addtobar){
            shortbar.setChecked(true);
        }else{
            shortbar.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so setting the starting state
        // does not write to the row.
        shortbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<String> device = SharedState.deviceList.get(position);
                if (isChecked) {
                    // The flag is stored as the string "true" or "false", the form parseBoolean
                    // reads back at the top of showSettings.
                    device.set(15,"true");
                } else {
                    device.set(15,"false");
                }
                SharedState.deviceList.set(position, device); // updated object back in main list
            }
        });
        shortbar.setText("Add to shortcut bar");
        shortbar.setTextColor(Color.BLACK);
        shortbar.setTypeface(MyAV.typeface,Typeface.NORMAL);
        shortbar.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(basewidth * 0.025));
        inner.addView(shortbar);

        TextView shortcutbaradvice = new TextView(context);
        shortcutbaradvice.setText("Adds on/off button to the shortcut bar, long click on bulb to dim");
        shortcutbaradvice.setTypeface(MyAV.typeface,Typeface.ITALIC);
        shortcutbaradvice.setTextColor(Color.BLACK);
        shortcutbaradvice.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(screenwidth*0.02));
        shortcutbaradvice.setGravity(Gravity.CENTER_HORIZONTAL);
        inner.addView(shortcutbaradvice);

        LL.addView(inner);

        popup = new PopupWindow(this.activity);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);

        // For example, with a 1000 by 600 screen at scale 1.2 the popup is 180 wide and 600 high;
        // below scale 1.0 it is 540 wide and 700 high.
        if(factor<1.0){
            popup.setWidth((int)(screenheight*0.9));
            popup.setHeight((int)(screenwidth*0.7));
        }else{
            popup.setHeight((int)(screenwidth*0.6));
            popup.setWidth((int)(screenheight*0.3));
        }

        popup.setContentView(LL);
        LL.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

        popup.showAtLocation((View) activity.findViewById(R.id.main), Gravity.CENTER, 0, 0);
        // Dismissing the popup, by the close button or by an outside tap since it is
        // outside-touchable, runs the TableCopier call and the recreate.
        popup.setOnDismissListener(dismissListener);


    }
    /**
     * Runs whenever the popup closes, by the close button or by an outside tap, so the group,
     * profile and shortcut edits made to the row are followed by these two steps.
     */
    public PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // The TableCopier is created with the activity, "lightingsettings" and true, and no
            // reference to it is kept. recreate then rebuilds the screen.
            TableCopier resettable = new TableCopier (activity, "lightingsettings", true);
            activity.recreate();
        }
    };
    //Button click listener
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String gen = (String) view.getTag();
            if (gen!=null) {
                // contains is used rather than equals, and split("-") puts the chosen index in
                // values[1]; for example "PROFILE-2" gives "2".
                if(gen.contains("GROUP-")){
                    String[] values = gen.split("-");
                    // Recovers the device row from the content description set when the radio
                    // button was built.
                    int position=Integer.parseInt(""+view.getContentDescription());
                    List<String> device = SharedState.deviceList.get(position);
                    // The index is kept as a string, and showSettings parses it back with
                    // Integer.parseInt next time.
                    device.set(14, values[1]);
                    SharedState.deviceList.set(position, device); // updated object back in main list
                }
                if(gen.contains("PROFILE-")){
                    String[] values = gen.split("-");
                    int position=Integer.parseInt(""+view.getContentDescription());
                    List<String> device = SharedState.deviceList.get(position);
                    device.set(13, values[1]);
                    SharedState.deviceList.set(position, device);
                }
                if(gen.equals("AVHOME")){
                    popup.dismiss(); // its dismiss listener copies the table and recreates
                }
                if(gen.equals("MENUBACK")){
                    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    activity.dispatchKeyEvent(back);
                    KeyEvent back1 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    activity.dispatchKeyEvent(back1);
                }
            }
        }
    };

    //Button touch listener
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Dims a tagged view while it is pressed and restores it on release or cancel. It returns
        // false so the click still reaches clickListener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            String gen = (String) v.getTag();
            if (gen!=null) {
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
    public void addMenuButton(View.OnClickListener cl, LinearLayout table, int r, String resource, String value, String action, String description, int color, int strokecolor, int textcolor, int opacity, int textsize, int strokesize, String subtitle, double factor) {

        RelativeLayout button = new RelativeLayout(context);
        TableRow.LayoutParams lparams0;
        Bitmap abitmapx=null;
        if(resource!=null) {
            abitmapx = MyAV.loadBitmap(resource,MyAV.resourcePath+"images/"+resource+".png");
        }
        lparams0 = new TableRow.LayoutParams(r, r);
        button.setLayoutParams(lparams0);
        // strokecolor is passed before color, so for the close button the grey fill comes before
        // the white ring, in the same argument order ColourButtonMenu uses.
        button.addView(new CircleView(context, r/2,opacity, strokecolor, color, textsize, strokesize, value, textcolor,MyAV.typeface,abitmapx,subtitle,factor));
        ViewGroup.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((RelativeLayout.LayoutParams) lparams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.setTag(action);
        button.setContentDescription(description);

        button.setLayoutParams(new TableRow.LayoutParams(
                r,
                r));
        // The touch listener that dims on press is attached only when a click listener is given.
        if (cl!=null)
        {
            button.setOnClickListener(cl);
            button.setOnTouchListener(touchListener);
        }
        else
        {
            button.setAlpha(1.0f);
        }

        button.setGravity(Gravity.CENTER_HORIZONTAL);

        table.addView(button);
    }

}
