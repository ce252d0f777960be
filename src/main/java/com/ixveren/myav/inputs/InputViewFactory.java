/*
 * Builds one input tile: a RelativeLayout with the given id and size, whose full-size child layers
 * stack in the order they are added, so later ones draw on top. The first layer is the shared
 * button bitmap, tinted with colour. The second is either a text title with a marquee caption
 * below it or a centred logo image; a colon in label chooses the text. The third holds a lamp in
 * the bottom-right corner, or stays empty when lampcolour is null. Bitmaps, the resource path, the
 * typeface and the screen height come from static members of MyAV.
 */
package com.ixveren.myav.inputs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.widgets.CircleView;

public class InputViewFactory {

	/**
	 * colour and lampcolour go through Color.parseColor, which throws IllegalArgumentException on
	 * text it cannot parse. lampcolour is parsed only when it is not null.
	 */
	public RelativeLayout buildInputView(Activity activity, Context context, String label, String caption, int viewID, int _width, int _height, String colour, String lampcolour) {
		Bitmap bitmap = null;
		RelativeLayout layout;
		bitmap = MyAV.loadBitmap("btn_inputnew", MyAV.resourcePath+"images/btn_inputnew.png");
		layout = new RelativeLayout(context);
		
		layout.setId(viewID);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(_width, _height));
		
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		LinearLayout iconLayout;
		
		//INPUT IMAGE OR TEXT-----------------------------------------------------------------------------
		
		//INPUT BACKGROUND
		iconLayout = new LinearLayout(context);
		iconLayout.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
		int colorAsInt = Color.parseColor(colour); 
		// Only a fully transparent colour such as "#00000000" parses to 0. It is replaced by
		// opaque black, because a multiplied transparent tint would leave the background
		// invisible.
		if (colorAsInt==0)
			colorAsInt = Color.BLACK;
		// MULTIPLY scales each bitmap pixel by the tint, so white areas take the tint colour and
		// dark areas stay dark.
		drawable.setColorFilter(colorAsInt, PorterDuff.Mode.MULTIPLY);
		iconLayout.setBackgroundDrawable(drawable);
		layout.addView(iconLayout);
		
	
		
		String title = label;
		System.out.println("INPUT===="+title);
		if (title != null && title.contains(":")) {
			String[] split = title.split(":", -1); // keeps the empty text of "TEXT:"
			// With "TEXT:HDMI 1" the title becomes "HDMI 1". Any other prefix, as in "A:B", leaves
			// the whole label as the title, colon included.
			if (split[0].equals("TEXT"))
				title = split[1];
			//TEXT
			//INPUT TITLE
			LinearLayout textLayout = new LinearLayout(context);
			
			textLayout.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
			TextView text = new TextView(context);
			int textlen = title.length();
			
			// The title text is half the tile height in pixels, and the top padding is 6% of the
			// height; a height of 100 gives 50 px text with 6 px padding.
			int textSize = (int)(_height*0.5);
			text.setText(title);
			
			text.setTypeface(MyAV.typeface, Typeface.NORMAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			text.setTextColor(Color.BLACK);
			textLayout.addView(text);
			textLayout.setPadding(0, (int)(_height*0.06), 0, 0);
			textLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			layout.addView(textLayout);
			
			//INPUT NAME
			LinearLayout textLayout2 = new LinearLayout(context);
			textLayout2.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
			TextView text2 = new TextView(context);
			text2.setText(caption);
			text2.setTypeface(MyAV.typeface, Typeface.NORMAL);
			text2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			text2.setMarqueeRepeatLimit(1);
			text2.setHorizontallyScrolling(true);
			text2.setSingleLine();
			// The caption size follows the width, so a width of 200 gives 16 px. The caption is
			// kept to one line and set to ellipsize as a marquee that runs once.
			text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(_width*0.08));
			text2.setTextColor(Color.WHITE);
			textLayout2.addView(text2);
			textLayout2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			layout.addView(textLayout2);

		}
		else {
			// Without a colon the label is an image name, loaded from images/<label>.png under
			// MyAV.resourcePath. It is shown as a square 80% of the tile height, centred in a
			// full-size layer.
			bitmap = MyAV.loadBitmap(title, MyAV.resourcePath+"images/"+title+".png");
			RelativeLayout logoLayout = new RelativeLayout(context);
			logoLayout.setLayoutParams(new RelativeLayout.LayoutParams(_width, _height));
			
			RelativeLayout logoLayout2 = new RelativeLayout(context);
			logoLayout2.setLayoutParams(new RelativeLayout.LayoutParams((int)(_height*0.8), (int)(_height*0.8)));
			
			logoLayout2.setBackground(new BitmapDrawable(bitmap));
			logoLayout.setHorizontalGravity(Gravity.CENTER);
			logoLayout.setVerticalGravity(Gravity.CENTER);
			logoLayout.addView(logoLayout2);
			layout.addView(logoLayout);
		}
		//END OF : INPUT IMAGE OR TEXT--------------------------------------------------------------------------------		
		
		//INPUT LAMP-----------------------------------------------------------------------------------------------
		if (lampcolour!=null) {
			LinearLayout lampLayout = new LinearLayout(context);
			RelativeLayout lampLayout2 = new RelativeLayout(context);
			lampLayout.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
			// The lamp is a circle 20% of the height across. For a height of 100, dia is 20, the
			// CircleView centre is 10 and its radius is 9. The ring is light grey and the lamp
			// colour is passed as the stroke colour, so CircleView draws a lamp-coloured disc
			// inside the grey ring unless the two colours are equal.
			int dia= (int)(_height*0.2);
			lampLayout2.setLayoutParams(new RelativeLayout.LayoutParams(dia, 
					dia));
			int colorAsInt2 = Color.parseColor(lampcolour); 
			lampLayout2.addView(new CircleView(context, dia/2, 255, Color.rgb(226, 226, 226), 
				colorAsInt2, (int)(dia*0.45), (int)(MyAV.screenHeight * 0.003), "", Color.WHITE, MyAV.typeface, null, null, 0.0));
			lampLayout.setHorizontalGravity(Gravity.RIGHT);
			lampLayout.setVerticalGravity(Gravity.BOTTOM);
			// Right and bottom padding of a third of dia keeps the lamp off the corner; dia 20
			// gives 6 px.
			lampLayout.setPadding(0, 0, dia/3, dia/3);
			lampLayout.addView(lampLayout2);
			layout.addView(lampLayout);
		}
		else {
			// This is the same full-size layer and padding as the lamp branch, but with no child,
			// so the tile has the same number of layers either way.
			LinearLayout lampLayout = new LinearLayout(context);
			lampLayout.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
			int dia= (int)(_height*0.2);
			
			lampLayout.setHorizontalGravity(Gravity.RIGHT);
			lampLayout.setVerticalGravity(Gravity.BOTTOM);
			lampLayout.setPadding(0, 0, dia/3, dia/3);
			layout.addView(lampLayout);
		}
		//END OF: INPUT LAMP--------------------------------------------------------------------------------
		
		return layout;
	}
}
