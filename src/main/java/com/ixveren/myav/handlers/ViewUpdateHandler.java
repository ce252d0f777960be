package com.ixveren.myav.handlers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Applies view updates on this handler's thread. The Bundle carries viewID, text, colour, alpha,
 * blinker and beep. Missing numbers or flags read as 0 or false.
 */
public class ViewUpdateHandler extends Handler {
	
	private Activity activity;
    Context context;

    /**
     * Must be set before the first message, because handleMessage looks up views through activity
     * without a check.
     */
    public void setActivity(Activity _activity) {
    	activity = _activity;
    }
    
    public void setContext(Context _context) {
    	context = _context;
    }
    
    /**
     * streamType is used as the audio stream type. The default notification sound plays only when
     * that stream's volume is not 0.
     */
    public void playBeep(Context ctx, int streamType) throws IOException {
    	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	MediaPlayer mediaPlayer = new MediaPlayer();
    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		public void onCompletion(MediaPlayer player) {
    			player.release();
    		}
    	});
    	mediaPlayer.setDataSource(ctx, notification);
    	AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    	int streamVolume = audioManager.getStreamVolume(streamType);
    	if (streamVolume != 0) {
    	    mediaPlayer.setAudioStreamType(streamType);
    	    mediaPlayer.setLooping(false);
    	    mediaPlayer.prepare();
    	    mediaPlayer.start();
    	} else {
    	    mediaPlayer.release();
    	}
    }
    
    @Override
    public void handleMessage(Message message) {
      // This is where you do your work in the UI thread.
      // Your worker tells you in the message what to do.

    	Bundle data = message.getData();
    	int viewID = data.getInt("viewID");
    	String text = data.getString("text");
    	String colour = data.getString("colour");
    	Float alpha = data.getFloat("alpha");
    	Boolean blinker = data.getBoolean("blinker");
    	int textBeep = data.getInt("beep");
    	
    	View view = activity.findViewById(viewID);

    	// A positive beep makes the message a sound only, and no view is updated.
    	if (textBeep>0) {
    		
    		try {
    			playBeep(context, textBeep);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	else if (view!=null) {
    		// Matching is by class name suffix, so only classes whose names end in TextView,
    		// RelativeLayout or LinearLayout are updated. Other views, including differently named
    		// subclasses, are ignored.
    		String viewClassType = view.getClass().toString().trim();
    		if (viewClassType.endsWith("TextView")) {
    			TextView textView = (TextView)view;
    			textView.setText(text);
    			// An empty colour keeps the current text colour.
    			if (colour.length()>0)
    				textView.setTextColor(Color.parseColor(colour));

    			if (blinker) {
    				// 20 repeats in REVERSE mode give 21 half-second passes, about 10.5 s, ending
    				// at 0.5 alpha.
    				Animation animation = new AlphaAnimation(alpha, (float) 0.5); //Fade from the given alpha to half visible
    				animation.setDuration(500); // duration - half a second
    		        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
    		        animation.setRepeatCount(20); // Repeat animation 20 times
    		        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
    		        textView.startAnimation(animation);
    			}
    			else{
    				// The blink is cleared first so the fixed alpha is not overridden by a running
    				// animation.
    				textView.clearAnimation();
    				textView.setAlpha(alpha);
    			}
    		}
    		if (viewClassType.endsWith("RelativeLayout")) {
    			RelativeLayout layView = (RelativeLayout)view;
    			if (colour.length()>0) {
    				Drawable background = layView.getBackground();
    				// The colour multiplies the existing background. A layout without a background
    				// ignores the colour.
    				if (background != null)
    					background.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.MULTIPLY);
    			}
    			if (blinker) {
    				Animation animation = new AlphaAnimation(alpha, (float) 0.5); //Fade from the given alpha to half visible
    				animation.setDuration(500); // duration - half a second
    		        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
    		        animation.setRepeatCount(20); // Repeat animation 20 times
    		        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
    		        layView.startAnimation(animation);
    			}
    			else{
    				layView.clearAnimation();
    				layView.setAlpha(alpha);
    			}
    		}
    		if (viewClassType.endsWith("LinearLayout")) {
    			LinearLayout linView = (LinearLayout)view;
    			if (colour.length()>0) {
    				// This colour replaces the background outright, and LinearLayout never blinks.
    				linView.setBackgroundColor(Color.parseColor(colour));
    			}
    			linView.setAlpha(alpha);
    		}
    	}
    	
    }
}
