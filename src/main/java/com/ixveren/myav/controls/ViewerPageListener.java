package com.ixveren.myav.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.ViewListPagerAdapter;

/**
 * Keeps the page indicator in sync with the selected page and records the viewed page position in
 * the "UserInfo" preferences.
 */
public class ViewerPageListener implements ViewPager.OnPageChangeListener {

	Activity activity;
	Context context;

	public ViewerPageListener(Activity a,Context c){
		activity=a;
		c=context;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		  ViewPager pager= (ViewPager)activity.findViewById(50109);
		  int pageCount = 0;
		  String pType;
	      if (pager!=null) {
	    	   pageCount=((ViewListPagerAdapter) pager.getAdapter()).getCount();
	    	   pType=(String)pager.getTag();
	    	   if (pType!=null && pType.contains("VIEWER")) {
	    		   // The indicator base width is 90% of MyAV.screenWidth. It drops to 45% when MyAV.screenScale is
	    		   // above 1.
	    		   int baseWidth= (int)(MyAV.screenWidth*0.9);
	    		   if (MyAV.screenScale > 1) {
	    			  baseWidth= (int)(MyAV.screenWidth*0.45);
	    		   }
	   		       LinearLayout dotRow=(LinearLayout)activity.findViewById(50115);
	   		       int childCount= dotRow==null ? 0 : dotRow.getChildCount();
	   		       int dotIndex=0;
	   		       // The selected dot is 4% of the base width and the others are 3.2%. For
	   		       // example, a base of 1000 gives dots of 40 and 32 pixels.
	   		       int selectedDotWidth=(int)(baseWidth*0.04);
	   		       if (dotRow!=null) {
	   		    	  // Only children tagged "PG" count as dots. dotIndex advances only for those, so
	   		    	  // it equals the page index of the dot.
	   		    	  for (int i=0;i<childCount;i++) {
	   		    		 LinearLayout child=(LinearLayout)dotRow.getChildAt(i);
	   		    		 String tag= (String)child.getTag();
	   		    		
	   		    		 if (tag!=null && tag.equals("PG")) {
	   		    		    if (position==dotIndex) {
	   		    			    System.out.println("ppv=="+dotIndex+" position=="+position);
	   		    			    child.setAlpha(0.9f);
	   		    			    child.setLayoutParams(new TableRow.LayoutParams(selectedDotWidth,(int)(MyAV.screenHeight*0.015)));
	   		    			    // Only "VIEWERA" pagers store the position here. Their content
	   		    			    // description must hold an integer row index, or parseInt throws.
	   		    			    if (pType.equals("VIEWERA")) {
	   		    			    	int row= Integer.parseInt((String)pager.getContentDescription());
	   		    			    	MyAV.devices[row][41]=dotIndex+""; // set the first see position
	   		    			    	// The preference write runs off the UI thread.
	   		    			    	// MyAV.devices[MyAV.currentLayout][1] is read when the thread runs, not when
	   		    			    	// the page was selected.
	   		    			    	new Thread() {
	   			   		    			public void run() {
	   			   		    			   storeEntry("PPVIEW",MyAV.devices[MyAV.currentLayout][1],position+"");
	   			   		    			}
	   		    			    	}.start();
	   		    			    }
	   		    		    } else {
	   		    		    	child.setAlpha(0.5f);
	   		    		    	child.setLayoutParams(new TableRow.LayoutParams((int)(baseWidth*0.032),(int)(MyAV.screenHeight*0.015)));
	   		    		    }
	   		    		    dotIndex++;
	   		    		}
	   		    	  }
	   		      }
	    	   } else {
			        // Standard page number
				    TextView pageno= (TextView)activity.findViewById(50112);
				    if (pageno!=null)   
				         pageno.setText(((position+1) + "-" + pageCount));
				    // The position is stored only when columns 2 and 17 of the current row are
				    // both set and equal.
				    if (MyAV.devices[MyAV.currentLayout][17]!=null && MyAV.devices[MyAV.currentLayout][2]!=null && MyAV.devices[MyAV.currentLayout][2].equals(MyAV.devices[MyAV.currentLayout][17])) {
				        MyAV.devices[MyAV.currentLayout][41]=position+""; // set the first see position if this page is current page
				        new Thread() {
		    			    public void run() {
		    			       storeEntry("PPVIEW",MyAV.devices[MyAV.currentLayout][1],MyAV.devices[MyAV.currentLayout][41]); // the latest page
		    			    }
		    			}.start();
			        }
				    // Fade decoration arrow buttons
				    LinearLayout leftArrow=(LinearLayout)activity.findViewById(50113);
				    LinearLayout rightArrow=(LinearLayout)activity.findViewById(50114);
				    // The left arrow is dimmed and stops reacting to touch on the first page, and
				    // the right arrow does the same on the last page.
				    if (leftArrow!=null) {
				    	if (position==0) {
				    	    leftArrow.setAlpha(0.2f);
				    	    leftArrow.setOnTouchListener(null);
				    	} else {
				    		leftArrow.setAlpha(1.0f);
				    		leftArrow.setOnTouchListener(fadeTouchListener);
				    	}
				    }
				    if (rightArrow!=null) {
				    	if ((position+1)==pageCount) {
				    	    rightArrow.setAlpha(0.2f);
				    	    rightArrow.setOnTouchListener(null);
				    	} else {
				    		rightArrow.setAlpha(1.0f);
				    		rightArrow.setOnTouchListener(fadeTouchListener);
				    	}
				    }
	    	   }
	      }
	}
	
	/**
	 * Halves the opacity of a tagged view while it is pressed and restores it on release or
	 * cancel. Untagged views are left unchanged. Returning false leaves the event unconsumed.
	 */
	public View.OnTouchListener fadeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            String tag= (String)v.getTag();
            if (tag!=null) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	v.setAlpha((float)0.5);
		                break;
		            case MotionEvent.ACTION_UP:
		            	v.setAlpha((float)1.0);
		            case MotionEvent.ACTION_CANCEL:
		            	v.setAlpha((float)1.0);
		                break;
		        }
            }
	        return false;
	        }
    };
    
    protected synchronized void storeEntry(String key,String name,String pos) {
   	 if (name!=null) {
   		SharedPreferences application_preferences =activity.getSharedPreferences("UserInfo",Context.MODE_PRIVATE); 
       	SharedPreferences.Editor editor = application_preferences.edit(); 
   		String ppview= application_preferences.getString(key,"");
   		// A stored value of three characters or fewer is overwritten with a single entry.
   		if (ppview!=null && (ppview.length()>3)) {
		     if (ppview!=null&&(ppview+"----").contains("%@"+name+"----")) { // the whole name
		    	 int pos1=(ppview+"----").indexOf("%@"+name+"----");
		         // For "3%@a----7%@b" and name "b": pos1 is 9, the previous "----" is at 4,
		         // and pos2 becomes 8. That gives the old position "7".
		         int pos2=ppview.lastIndexOf("----",(pos1-1)); // previous
		         if (pos2>0) {
		             pos2+=4;
		         } else {
		        	 pos2=0; // must be the first one
		         } 
		           String ppresult=ppview.substring(0,pos2)+pos+ppview.substring(pos1); // replace this entry only
                   editor.putString(key,ppresult); 
         } else {
               editor.putString(key,ppview+"----"+pos+"%@"+name);  // add to the end
         }
     } else {
       editor.putString(key,pos+"%@"+name);
     }
     // commit writes synchronously. Both callers in this class invoke storeEntry from a new
     // thread; synchronized keeps one read-modify-write at a time.
     editor.commit();
    
   	 }
    }

}
