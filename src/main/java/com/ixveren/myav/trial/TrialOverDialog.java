/*
 * Builds and shows a popup telling the user the trial has ended and offering each product in
 * BuyList for purchase through IabHelper. show lays out a scrolling title, a message and a row of
 * product panels, each with an OK circle whose click starts the purchase flow with
 * purchaseListener as its callback. When the list is empty, a single panel instead opens the app's
 * store page and ends the process. A successful purchase sets MyAV.trialVersion from the product
 * id, saves it in shared preferences, clears MyAV.trialDialogShowing and dismisses the popup.
 */
package com.ixveren.myav.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.billing.BillingManager;
import com.ixveren.myav.widgets.CircleView;
import com.ixveren.myav.widgets.RoundRectView;
import com.ixveren.myav_wear_trial.R;

import java.util.ArrayList;
import java.util.List;

public class TrialOverDialog {
	/**
	 * Kept as a field so purchaseListener can dismiss the popup once a purchase succeeds.
	 */
	public PopupWindow popup;
	Context context;
	Activity activity;
	public void show(Activity activity, Context context, ArrayList<List<String>> BuyList,IabHelper helper) {
		// The flag is set before anything is built and is cleared only by a successful purchase,
		// so it stays set even when the popup is never shown.
		MyAV.trialDialogShowing=true;
		this.activity=activity;
		this.context=context;
		String message="Your trial has expired, you can buy the full version of this app\n"+
        "MyAV controls more than just 1 device, it controls 1000's of devices and has been over 3 years in development\n"+
        "Buying this app funds research into better features and compatibility with more devices.\n"+
        "ID="+MyAV.pairingDeviceId;
		int updateRateUI=(int)(MyAV.screenHeight*0.015);
		ScrollView s=new ScrollView(this.activity);
		LinearLayout offlinepopupV = new LinearLayout(this.activity);
		offlinepopupV.setOrientation(LinearLayout.VERTICAL);
		offlinepopupV.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		LinearLayout titleLayout=new LinearLayout(this.activity);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		TextView title= new TextView(this.activity);		
		title.setTypeface(MyAV.typeface, Typeface.NORMAL);
		title.setTextColor(Color.BLACK);
		title.setText("Trial Over");
		// Screens with screenScale below 1 get smaller text for the title, message and panels;
		// other screens get larger text.
		if(MyAV.screenScale<1){ 
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.034));
		}else{ 
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.042));
		}
		title.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		titleLayout.addView(title);
		titleLayout.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		offlinepopupV.addView(titleLayout);

		LinearLayout messageLayout=new LinearLayout(this.activity);
		messageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView info= new TextView(this.activity);		
		info.setTextColor(Color.BLACK);
		info.setClickable(true);
		info.setMovementMethod(LinkMovementMethod.getInstance());
		info.setText(Html.fromHtml(message));
		info.setMovementMethod(LinkMovementMethod.getInstance());
		if(MyAV.screenScale<1){ 
			info.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.02));
		}else{
			info.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.034));
		}
		info.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		messageLayout.addView(info);
		messageLayout.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		offlinepopupV.addView(messageLayout);
		popup= new PopupWindow(this.activity);
		
		
		LinearLayout pp = new LinearLayout(this.activity);
		// Below scale 1 the product panels stack vertically; otherwise they sit side by side in
		// one row.
		if(MyAV.screenScale<1){  
			pp.setOrientation(LinearLayout.VERTICAL);
		}else{ 
			pp.setOrientation(LinearLayout.HORIZONTAL);
		}
		System.out.println("BILLING==BuyList.size()="+BuyList.size());
		// With no products to offer, one panel sends the user to the store instead of offering a
		// purchase.
		if(BuyList.size()==0){
			LinearLayout p = new LinearLayout(this.activity);
			p.setOrientation(LinearLayout.VERTICAL);
			p.setBackgroundColor(0xFFEDEBFF);
			if(!(MyAV.screenScale<1)){ 
				// The lone panel takes 90% of the screen width. In the loop below that width is
				// shared, so two products on a 1080 px screen get 0.9 × 1080 / 2 = 486 px each.
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(MyAV.screenWidth*(((double)0.9)/(1))), LayoutParams.FILL_PARENT);
				p.setLayoutParams(lp);
			}
			p.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			LinearLayout p1=new LinearLayout(this.activity);
			p1.setOrientation(LinearLayout.VERTICAL);
			TextView t= new TextView(this.activity);		
			t.setTypeface(MyAV.typeface, Typeface.NORMAL);
			t.setTextColor(Color.BLACK);
			t.setText("Go to Google Play Store");
			if(MyAV.screenScale<1){ 
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.034));
			}else{ 
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.042));
			}
			t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			p1.addView(t);
			p1.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			p.addView(p1);
			
			RelativeLayout r=new RelativeLayout(this.activity);
			int circlesize=(int)(MyAV.screenHeight*0.12);
			LayoutParams rllll=new LayoutParams(circlesize, circlesize);
			r.setLayoutParams(rllll);
			r.addView(new CircleView(context, circlesize/2, 255, Color.WHITE, Color.BLACK, (int) (circlesize*0.45), (int) (MyAV.screenHeight*0.01), "OK", Color.WHITE, MyAV.typeface,null,null,0.0));
			LayoutParams rl=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			rl.addRule(RelativeLayout.ALIGN_BASELINE);
			r.setTag("TAG");
			r.setContentDescription("DES");
			r.setLayoutParams(rllll);
			r.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context passed to show must be the MyAV activity, since it is cast to
					// start the store intent and to finish. System.exit then ends the whole
					// process.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				    .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ixveren.myav"));
					((MyAV)context).startActivity(goToMarket);	
					((MyAV)context).finish();
					System.exit(0);
				}
			});
			p.addView(r);
			pp.addView(p);
		}else{
			for(int i=0;i<BuyList.size();i++){
				LinearLayout p = new LinearLayout(this.activity);
				p.setOrientation(LinearLayout.VERTICAL);
				p.setBackgroundColor(0xFFEDEBEB);
				if(!(MyAV.screenScale<1)){ 
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(MyAV.screenWidth*(((double)0.9)/(BuyList.size()))), LayoutParams.FILL_PARENT);
					p.setLayoutParams(lp);
				}
				p.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				// Each BuyList entry holds sku, price, description and title in positions 0 to 3.
				// Only the description and price are shown, and the sku travels on the button's
				// content description.
				List<String> l=BuyList.get(i);
				String sku=l.get(0);
				String price=l.get(1);
				String description=l.get(2);
				String productTitle=l.get(3);
				LinearLayout p1=new LinearLayout(this.activity);
				p1.setOrientation(LinearLayout.VERTICAL);
				TextView t= new TextView(this.activity);		
				t.setTypeface(MyAV.typeface, Typeface.NORMAL);
				t.setTextColor(Color.BLACK);
				t.setText(description+"\nPrice="+price);
				if(MyAV.screenScale<1){ 
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.034));
				}else{ 
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MyAV.screenHeight*0.042));
				}
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				p1.addView(t);
				p1.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				p.addView(p1);
				RelativeLayout r=new RelativeLayout(this.activity);
				int circlesize=(int)(MyAV.screenHeight*0.12);
				LayoutParams rllll=new LayoutParams(circlesize, circlesize);
				r.setLayoutParams(rllll);
				r.addView(new CircleView(context, circlesize/2, 255, Color.WHITE, Color.BLACK, (int) (circlesize*0.45), (int) (MyAV.screenHeight*0.01), "OK", Color.WHITE, MyAV.typeface,null,null,0.0));
				LayoutParams rl=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				rl.addRule(RelativeLayout.ALIGN_BASELINE);    
				// The panel's position is kept in the tag so the click handler can derive a
				// request code from it.
				r.setTag(i);
				r.setContentDescription(sku);
				r.setLayoutParams(rllll);
				r.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String Tag=""+v.getTag();
						// each product gets its own request code, starting at 10001
						int requestCode=10001+Integer.parseInt(Tag);
						String sku=""+v.getContentDescription();
						System.out.println("BILLING==click="+sku);
				    	// Records the pending product as "position-requestCode"; the second
				    	// product (i=1) gives "1-10002".
				    	BillingManager.pendingSku=Tag+"-"+requestCode;
				    	helper.handleActivityResult(requestCode, requestCode, null);
				    	// launchPurchaseFlow reports its outcome to purchaseListener later; this
				    	// handler only starts the flow.
				    	helper.launchPurchaseFlow(activity, sku,requestCode, purchaseListener,"");
				    	if (helper != null) helper.flagEndAsync();
				    }
				});
				p.addView(r);
				pp.addView(p);
			}
		}
		offlinepopupV.addView(pp);
		s.addView(offlinepopupV);
		popup.setOutsideTouchable(false);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The popup and its rounded background are both sized to 90% of the screen in each
		// direction. The window background is transparent, so only the RoundRectView shows.
		popup.setHeight((int)(MyAV.screenHeight*0.9));
		popup.setWidth((int)(MyAV.screenWidth*0.9));
		RelativeLayout rel= new RelativeLayout(this.activity);
		LayoutParams rllp=new LayoutParams((int)(MyAV.screenWidth*0.9), (int)(MyAV.screenHeight*0.9));
		rel.setLayoutParams(rllp);
		rel.addView(new RoundRectView(context,0,240,0xFFC0FFC0,(int) (MyAV.screenHeight*0.045),(int) (MyAV.screenHeight*0.045),(int)(MyAV.screenWidth*0.9),(int)(MyAV.screenHeight*0.9),0));

		LayoutParams rll=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rel.addView(s,rll);
		popup.setContentView(rel);
		offlinepopupV.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		// The popup is shown only while the view R.id.main exists and is visible; otherwise it is
		// built but never displayed.
		if(this.activity.findViewById(R.id.main)!=null){
		if(this.activity.findViewById(R.id.main).isShown()){
		popup.showAtLocation((View) this.activity.findViewById(R.id.main), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		}}
	}
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase only logs the message and leaves the popup open, so
			// the user can try another product.
			if (result.isFailure()) {
				System.out.println("BILLING==purchase failed msg="+result.getMessage());
			} else {
				System.out.println("BILLING==puchased="+purchase.getSku());
				String productKey=purchase.getSku();
				if(productKey!=null){
				// Only the skus "pro" and "one" change the trial level, to 0 and 1. Any other
				// purchased sku still saves the current value and closes the dialog.
				if(productKey.equals("pro")){MyAV.trialVersion=0; }
				if(productKey.equals("one")){MyAV.trialVersion=1; }
				SharedPreferences prefs = ((Activity)(TrialOverDialog.this.activity)).getSharedPreferences("UserInfo",0);     
				Editor edit = prefs.edit();
				// The level is saved under TRIALVERSION in the "UserInfo" preferences. commit
				// writes it synchronously before the popup is dismissed.
				edit.putInt("TRIALVERSION",MyAV.trialVersion);         	
				edit.commit();
				MyAV.trialDialogShowing=false;
				if(popup!=null){
				popup.dismiss();
				}
				}
			}
		}
	};
}
