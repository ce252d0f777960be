/*
 * Sends repeated level-change commands for as long as a view is held down. A press creates a
 * Handler and posts the repeater Runnable. Each run steps the level of every listed row in
 * SharedState.deviceList up or down, sends the result through CommandSender, shows the level in a
 * text view and gauge near the touched view, and then reposts itself after currentDelay. Release,
 * cancel or a touch outside removes the callback, nulls the handler and zeroes currentDelay, which
 * ends the loop.
 */
package com.ixveren.myav.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.net.CommandSender;

import java.util.Date;
import java.util.List;

public class RepeatTouchListener implements View.OnTouchListener {

	private Handler handler;
	/**
	 * direction holds the touched view's tag. A tag ending in "DOWN" lowers the level, and any
	 * other tag raises it.
	 */
	String direction="", pendingText="", lastValue="";
	int sendMode=9999;
	String label="";
	/**
	 * repeatDelay is the delay in milliseconds between runs. currentDelay is reloaded from it on
	 * every touch event and zeroed on release, and the repeater checks it before doing any work.
	 */
	int repeatDelay=0, currentDelay=0;
	Context context;
	View touchedView=null;
	int textViewId;
	/**
	 * These are indexes into SharedState.deviceList. Every run steps each of these rows in turn.
	 */
	List<Integer> positions;
	
	public RepeatTouchListener(Context ctx,List<Integer> pos,int txtViewId,int delay,int sentMode) {
		repeatDelay=delay;
		context=ctx;
		sendMode=sentMode;
		textViewId=txtViewId;
		positions=pos;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		currentDelay=0;
		touchedView=v;
		direction=(String)v.getTag();
		boolean ret = false;
		// This runs before the switch, so a repeatDelay of 0 makes the repeater send nothing at
		// all.
		currentDelay=repeatDelay;
	    switch (event.getAction()) {

	    case MotionEvent.ACTION_UP:
		    // runState becomes 11 on every release and 10 on every press, even when no repeat is
		    // running.
		    SharedState.runState=11;
			// No repeat is running, so there is nothing to cancel, and the event is still
			// consumed.
			if (handler == null) return true;
		    handler.removeCallbacks(repeater);
		    currentDelay=0;
		    handler = null;
		    v.setPressed(false);
		    ret = true;
		    break;
	    case MotionEvent.ACTION_CANCEL:
		    SharedState.runState=11;
			if (handler == null) return true;
		    handler.removeCallbacks(repeater);
		    currentDelay=0;
		    handler = null;
		    ret = true;
		    break;
	    case MotionEvent.ACTION_OUTSIDE:
		    SharedState.runState=11;
			if (handler == null) return true;
		    handler.removeCallbacks(repeater);
		    currentDelay=0;
		    handler = null;
		    v.setPressed(false);
		    ret = true;
		    break;

	    case MotionEvent.ACTION_DOWN:
		    SharedState.runState=10;
			// A press while a handler is still live stops the repeat instead of starting a second
			// one, so at most one repeater is queued.
			if (handler != null) {
		       handler.removeCallbacks(repeater); // stop repeating
		       handler=null;
	           ret = true;
	           break;
	        }
			handler = new Handler();
            // post runs the first step at once. Every later step comes from postDelayed at the end
            // of run.
            handler.post(repeater); // start repeating
			ret = true;
			break;

	    }

	    return ret;
	}

	Runnable repeater = new Runnable() {
		@Override
		public void run() {
			// A zero delay means a release has already happened, so a run that is still queued
			// does nothing and does not repost.
			if (currentDelay!=0) {
				SharedState.lastSeen=new Date().getTime();
				int high=100,level=0,sentOn=0;
		        for (int i=0;i<positions.size();i++) {
					List<String> nrow = SharedState.deviceList.get(positions.get(i));
					String cmd=nrow.get(19);
				    int deviceId=Integer.parseInt(nrow.get(2));
				    int rate= Integer.parseInt(nrow.get(14));
				    Boolean mute=false;
				    // Only commands with a "¬%" marker carry a level. Splitting gives a prefix, a
				    // "step,low,high" part and a suffix. Any other command is sent unchanged.
				    if (cmd.contains("¬%")) {
				  	   String[] parts = cmd.split("¬%"); 
					   String[] volumesteps= parts[1].split(",");
					   Boolean ischanged= Boolean.parseBoolean(nrow.get(7));
				  	   // While the row's flag at index 7 is false, the row's ON command from index
				  	   // 17 is sent first and the flag is stored as true, so ON goes out once per
				  	   // row.
				  	   if (!ischanged) {
					       CommandSender.sendCommand(context,MyAV.devices[deviceId][5]+nrow.get(17)+MyAV.devices[deviceId][6],deviceId,nrow.get(17),sendMode,touchedView, null); // send ON command
					       ischanged=true;
					       sentOn=1;
				  	   }
					   String vol=nrow.get(6);
					   int low=Integer.parseInt(volumesteps[1]);
					   high=Integer.parseInt(volumesteps[2]);
					   if (vol!=null) {
					         // Example with vol "40" and steps "5,0,80": DOWN gives 35. UP from 78
					         // gives 83, which is capped to 80.
					         if (direction.endsWith("DOWN")) { // volume decreasing
					        	level= Integer.parseInt(vol)-Integer.parseInt(volumesteps[0]);
					        	if (level<low) level=low; // cannot go smaller than low limit
					         } else { // volume increasing
					        	level= Integer.parseInt(vol)+Integer.parseInt(volumesteps[0]);
					        	if (level>high) level=high; // cannot go bigger than hi limit
					         }
					      } else {
					    	 level=50; // an unset level starts at the default, stored below
					      }
					      nrow.set(6,level+"");
					      nrow.set(7,ischanged+"");
					      SharedState.deviceList.set(positions.get(i),nrow); // save the updated row in memory
					      // The new level is spliced between the prefix and the suffix, for
					      // example prefix + "35" + suffix.
					      cmd=parts[0]+level+parts[2];
				    }
				    // Entries 5 and 6 of the device's MyAV.devices row wrap every command that is
				    // sent.
				    CommandSender.sendCommand(context,MyAV.devices[deviceId][5]+cmd+MyAV.devices[deviceId][6],deviceId,cmd,sendMode,touchedView, null);
		        }
		        // The display views are looked up under the touched view's grandparent. The
		        // gauge's id is textViewId+1.
		        View grandparent=(View)touchedView.getParent().getParent();
		        if (grandparent!=null) {
		        	TextView tv=(TextView)grandparent.findViewById(textViewId);
		        	if (tv!=null) {
				      tv.setText(level+"");
				      View gauge=(View)grandparent.findViewById(textViewId+1);
				      if (gauge!=null) {
				    	  if (sentOn==1) {
				    		  Bitmap iconBitMap = MyAV.loadBitmap("lighton",MyAV.resourcePath+"lighton");
					          BitmapDrawable bmp = new BitmapDrawable(iconBitMap);
					          if (bmp!=null) {
					            gauge.setBackgroundDrawable(bmp);
					          }
				    	  }
				    	  // Gauge opacity is level/high, floored at 0.2. For example, 40 of 80 gives
				    	  // 0.5. Only the last row's values are shown.
				    	  float perc=((float)level/high);
				    	  gauge.setAlpha(perc<0.2?(float)0.2:perc);
				      }
		        	} 
		        	// The repost sits inside the grandparent check, so a null grandparent ends the
		        	// loop after one step. A missing text view does not end it.
		        	handler.postDelayed(this, currentDelay); // repeat if not stopped by touch
		        }
			}
		}
	};
}
