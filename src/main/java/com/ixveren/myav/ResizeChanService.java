/*
 * Runs as a foreground service that downloads channel logos for one device, resizes them to a size
 * derived from the screen, and saves them as PNG files under MyAV.resourcePath. onStartCommand
 * takes the guard in SharedState.isListening, then starts a worker thread. That thread reads every
 * channels row still marked scaled='0', builds each logo's URL, fetches and decodes it over HTTP,
 * scales or pads the bitmap, writes it, and marks the row as done. Progress goes through one
 * notification id that is replaced on every update. The "RESIZECHANLOGOS" preference stays at 1
 * unless a whole pass ends with no errors.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.IBinder;

import com.ixveren.myav_wear_trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResizeChanService extends Service{
	NotificationManager notificationManager;
	Notification notification;
    @Override
    public IBinder onBind(Intent arg0) 
    {
    	// Binding is not supported; a null binder means clients can only start the service.
    	System.out.println("bobo");
        return null;
    }

    @Override
    public void onDestroy() 
    {
    	stopSelf();
		// Passing true also removes the ongoing download notification.
		stopForeground(true);
		System.out.println("Resize Chan Logos onDestroySERVICE");
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {        
    	System.out.println("Resize Chan Logos Service starting");
	// Only one pass runs at a time; a second start while a pass is running skips all the work and
	// just returns. The worker thread clears the flag when it finishes.
	if(!SharedState.isListening) {
	    SharedState.isListening=true;
	    

        Intent notificationIntent = new Intent(this, MyAV.class);
   		PendingIntent contentIntent =   PendingIntent.getActivity(this, 0, notificationIntent, 0);			
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        

		notification = new Notification.Builder(this)
		.setContentTitle("Downloading Channel Logos for "+MyAV.countryCode) 
		.setContentText("Downloading Channel Logos for "+MyAV.countryCode)
		.setSmallIcon(R.drawable.myav_logo_noti)
		.setPriority(Notification.PRIORITY_MAX)
		.setAutoCancel(true)
		.setOngoing(false)
		.setProgress(100, 0, false)
		.build();
		// Every later update reuses id 1338, so it replaces this notification instead of adding
		// new ones.
		this.startForeground(1338,
		notification);
        
        // The "prodnum" extra must be a decimal string that indexes MyAV.devices; it is parsed
        // here, before the thread starts.
        int prodnum=Integer.parseInt((String) intent.getExtras().get("prodnum"));
        System.out.println("prodnum==="+prodnum);
		new Thread(new Runnable() { 
	 		public void run() { 


	 			
	 			// The preference is set to 1 before any work and cleared only at the end of an
	 			// error-free pass, so an interrupted or failed pass leaves it at 1.
	 			MyAV.resizeChanLogos=1;
				SharedPreferences sharedPrefsa = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditora = sharedPrefsa.edit();
				prefsEditora.putInt("RESIZECHANLOGOS",MyAV.resizeChanLogos);
				prefsEditora.commit();	 			
	 			
	 			// Any failure in any row, or any exception in the outer block, sets this; it
	 			// decides whether the preference is cleared at the end.
	 			Boolean erroroc=false;
	 		    try { 

	 		    	MyAV.resizeCounter=0L;


        			ChannelDatabaseHelper dbh = new ChannelDatabaseHelper(ResizeChanService.this.getBaseContext(), "user_channels", null, 1); 		    		
	 		    	
	 		    	SQLiteDatabase s = dbh.getReadableDatabase();

	     			// Only rows not yet scaled are read, and successful rows are set to '1', so
	     			// running again only handles what is left.
	     			Cursor c = s.rawQuery("SELECT logo,type,_id,name FROM channels WHERE  scaled='0'", null);
		 		    int count=c.getCount();
		 		    
		 		   int desiredlogowidth;
		 		   int desiredlogoheight;


    
//RESIZE THE LOGOS TO BE THE CORRECT SIZE
if(count>0 &&c!=null) {

	// The logo height comes from the screen's shorter side. For 1920x1080 landscape, height =
	// (int)(1080*0.18) = 194 and width = (int)(194*1.3333…) = 258, so ratio is about 1.33.
	if(MyAV.screenWidth>MyAV.screenHeight) {
		desiredlogoheight=(int)(MyAV.screenHeight*0.18);
	}
	else{
		desiredlogoheight=(int)(MyAV.screenWidth*0.17);
	}
	desiredlogowidth=(int)(desiredlogoheight*1.3333333333333333);
	double ratio=(double)desiredlogowidth/desiredlogoheight;


    Context nContext = getApplicationContext();
	AssetManager assetManager = nContext.getAssets();
int iconToggle=0;
BitmapFactory.Options options = new BitmapFactory.Options();

    options.inDensity = 1;
    options.inTargetDensity = 1;    


 
				
	System.out.println("chid=channel count=="+count);	  
for(int chid=0;chid<count;chid++) {
	c.moveToPosition(chid);
    String new_logo_name =c.getString(0);
    String channelname =c.getString(3);
    String logo_url;
  
    String extralogoinfo="";
    Boolean applogo=false;
    if( new_logo_name!=null &&  new_logo_name.startsWith("http://")) {
        // URLs in the logo column are templates: "<controlip>" becomes the chosen device's entry
        // at index 3.
        logo_url=new_logo_name.replace("<controlip>",MyAV.devices[prodnum][3]);

        if(logo_url.contains("<mac--")) {
        	// The regex takes the text between "<mac--" and ">" as a device id and swaps the
        	// placeholder for that device's MAC address. If the id is unknown or has no MAC, the
        	// placeholder stays.
        	String deviceId=MyAV.findMatch("(?<=<mac--)(.*?((?=>)))",logo_url);  					
			int deviceIndex=MyAV.deviceIds.indexOf(deviceId);
			if(deviceIndex>=0) {	
        		String actualmac=MyAV.deviceMacAddresses.get(deviceIndex);
        		if(actualmac!=null) {
        			logo_url=logo_url.replace("<mac--"+deviceId+">",actualmac);
        		}
        	}	 
        }
        
        // App entries get a local name derived from the channel name, for example "BBC One+"
        // becomes "bbcone". The name is also written back to the logo column after a successful
        // save.
        new_logo_name=channelname.toLowerCase(Locale.US).replace(" ","").replace("+","").replace(".jpg","").replace(".gif","").replace("'","").replace("/","");
        extralogoinfo=", logo='"+new_logo_name+"'";
        applogo=true;
    }
    else {
        logo_url=new_logo_name;
    }

    int chididup=c.getInt(2);

    

        if(logo_url!=null) 
    	{				
	        if(MyAV.sdkVersion>15 ) {
	        	 // The position is a share of the row count, for example row 3 of 10 gives 30%.
	        	 double progress = ( (float) chid / count ) * 100;

				int icon = getResources().getIdentifier("country_"+MyAV.countryCode.toLowerCase(Locale.US), "drawable", getPackageName());
				if(icon== 0){
					icon=R.drawable.myav_logo_noti;
				}			
		    		
			    	int smallIcon;
			        // Switches the small icon between the country icon and the app icon on each
			        // update. If no "country_<code>" drawable exists, both are the app icon.
			        if(iconToggle==0){
			    		smallIcon=icon;
			    		iconToggle=1;
			    	}
			        else{
			    		iconToggle=0;
			    		smallIcon=R.drawable.myav_logo_noti;
			        }	        
		    		notification = new Notification.Builder(ResizeChanService.this)
		    		.setContentTitle("Downloading "+channelname+" channel logo") 
		    		.setContentText("Downloading channel Logos for "+MyAV.countryCode+" "+(int)progress+"%")
		    		.setSmallIcon(smallIcon)
		    		.setProgress(100, (int)progress, false)
		    		.build();
		    		ResizeChanService.this.startForeground(1338,
		    		notification);
	        }
				String title="Optimising:"+new_logo_name;		
	        	// For plain entries, the logo column holds only a name, which goes into a fixed
	        	// base URL with ".png" added.
	        	String picture_url="http://channel-logos.example/app/chan/"+logo_url+".png";

	        	// app entries use their own URL unless a known app logo matches
	        	if(applogo) {
	        		// App entries use their own template URL. A fixed list of name fragments in
	        		// the normalised channel name overrides it with a stored app logo, and later
	        		// matches override earlier ones.
	        		String logonamelowercase=channelname.toLowerCase(Locale.US).replace("+", "").replace("_","").replace(" ","");
	        		picture_url=logo_url;
	        		if (logonamelowercase.contains("youtube")) {
		            	picture_url="http://channel-logos.example/app/chan/app_youtube.png";
		            }	        		
	        		if (logonamelowercase.contains("iplayer")) {
		            	picture_url="http://channel-logos.example/app/chan/app_bbc_iplayer.png";
		            }	 
	        		if (logonamelowercase.contains("netflix")) {
		            	picture_url="http://channel-logos.example/app/chan/app_netflix.png";
		            }

	        		if (logonamelowercase.contains("spotify")) {
		            	picture_url="http://channel-logos.example/app/chan/app_spotify.png";
		            }

	        		if (logonamelowercase.contains("bbcsport")) {
		            	picture_url="http://channel-logos.example/app/chan/app_bbc_sport.png";
		            }
		            
	        		if (logonamelowercase.contains("nowtv")) {
		            	picture_url="http://channel-logos.example/app/chan/app_now_tv.png";
		            }
	        		if (logonamelowercase.contains("demand5") || logonamelowercase.contains("demandfive")) {
		            	picture_url="http://channel-logos.example/app/chan/app_demand_five.png";
		            }
		            
	        		if (logonamelowercase.contains("lovefilm") || logonamelowercase.contains("amazoninstantvideo")) {
		            	picture_url="http://channel-logos.example/app/chan/app_amazon_instant_video.png";
		            }
	        	}
				
	        
	        	//OK DOES IT CONTAIN PNG
		        if (picture_url != null &&(picture_url.contains(".png")||picture_url.contains(".jpg")||applogo)) 
		        {
		        	String local_file_name=new_logo_name;
		        	if(applogo==true) {
		        		// App logos are saved under an "applogos/" subfolder, and the logo column
		        		// is pointed at that relative name.
		        		local_file_name="applogos/"+local_file_name;	
		        		extralogoinfo=", logo='"+local_file_name+"'";
		        	}
		            File file = new File(MyAV.resourcePath+"channellogos/"+local_file_name+".png");

		        	 InputStream inputstream=null;
		        	 String httpstatus = "";
		        	 HttpResponse response = null;
		        	 Boolean fail=false;		        	 
		    		 HttpParams httpParameters = new BasicHttpParams();			
		    		 // Both the connect timeout and the read timeout are 3000 ms, so one slow host
		    		 // cannot hold up the loop for long.
		    		 HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		    		 HttpConnectionParams.setSoTimeout(httpParameters, 3000);		    		 
		    		 HttpClient client = new DefaultHttpClient(httpParameters);  
		    		 
		    		 try {
		    		        response = client.execute(new HttpGet(picture_url));
		    		        HttpEntity entity = response.getEntity();
		    		        // Buffering reads the whole body into memory before it is decoded.
		    		        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);	          
		    		        inputstream = bufHttpEntity.getContent();
		    		        httpstatus=(response.getStatusLine().toString());
		    		 } 
		    		 
		    		 catch (ClientProtocolException e) {
		    			 	System.out.println("error1 on :"+logo_url);
		    			 	erroroc=true;
		    			 	fail=true;
		    		        e.printStackTrace();	    		        	         
		    		 } catch (SocketTimeoutException e) {
		    			 	System.out.println("error timeout :"+logo_url);	    			 	
		    			 	erroroc=true;
		    			 	fail=true;		    		        		        
		    		        e.printStackTrace();
		    		 } catch (IOException e) {
		    			 	erroroc=true;
		    			 	fail=true;
		    		        e.printStackTrace();
		    		 } 
		    		 
		    		 
		    		 
		    		 
		    		 if(httpstatus==null) { 
		    			 fail=true;
		    			 erroroc=true;
		    		 }
		    		 if(httpstatus!=null) {
		    			 // The full status line must match exactly, so any other status text
		    			 // counts as a failure for this row.
		    			 if(!httpstatus.equals("HTTP/1.1 200 OK")) {
		    	        	fail=true;		
		    	        	erroroc=true;
		    			 }
		    		 }
		    		 Bitmap d=null;
		    		 
		    		 if(fail==false) {
		    		        // BitmapFactory returns null for data it cannot decode, which the next
		    		        // check treats as a failure.
		    		        d =  BitmapFactory.decodeStream(inputstream); 
		    		        inputstream.close();

		    		 }
		    		 //Sometimes it cant decode the picture properly
		    		 if(d==null ) {
		    			 erroroc=true;
		    			 fail=true;		    		 
		    			 System.out.println("error3 on :"+logo_url);
		    		 }
			    	 if(d!=null) {
			    		FileOutputStream f = new FileOutputStream(file);
					    

			    		int currentWidth = d.getWidth();
			    		int currentHeight = d.getHeight();
			    		
			    		double newratio=(double) currentWidth/currentHeight;

			    		d.setDensity(Bitmap.DENSITY_NONE);

			    		// Only app logos with a different aspect are padded. Everything else is
			    		// stretched to the target size in the else branch.
			    		if(ratio!=newratio&&applogo==true) {
                			Bitmap scaled;
                			int widthtime=0;
                			int heighttime=0;
                			if(newratio<ratio) {
                				// narrower than wanted: pad left and right
                				int newwidth=(int) (desiredlogoheight*newratio);
                				scaled = Bitmap.createScaledBitmap(d,(int)newwidth,(int)desiredlogoheight, true);                			
                				widthtime=(int) (((int)desiredlogowidth-newwidth)/2);
                			}
                			else{
                				// wider than wanted: pad top and bottom
                				int newheight=(int) (desiredlogowidth*( (double)currentHeight/currentWidth));
                				scaled = Bitmap.createScaledBitmap(d,(int)desiredlogowidth,(int)newheight, true);                						
                				heighttime=(int) (((int)desiredlogoheight-newheight)/2);
                				
                			}
                			
                            // The padding is filled with the colour sampled at x=15, a quarter of
                            // the way down the scaled logo, so the bands match the logo's
                            // background.
                            int pixel = scaled.getPixel(15, scaled.getHeight()/4);    					
                            
                            Bitmap fBMP = Bitmap.createBitmap((int)desiredlogowidth,
                            		(int)desiredlogoheight,scaled.getConfig());
                            Canvas canvas = new Canvas(fBMP);
                            canvas.drawColor(pixel);
                            canvas.drawBitmap(scaled, widthtime, heighttime, null);
                            d= Bitmap.createScaledBitmap(fBMP,(int)desiredlogowidth,(int)desiredlogoheight, true);			    		                  			
    					}    					
			    		else{
			                d = Bitmap.createScaledBitmap(d, (int)desiredlogowidth,(int)desiredlogoheight, true); 		    			
			    		
			    		}
	
			    		// PNG is lossless, so the quality value of 100 has no effect on the
			    		// output.
			    		d.compress(Bitmap.CompressFormat.PNG, 100, f);
			    		f.close();

		    		    if(!fail) {    	    		 							
							// Marks the row done, and for app entries also stores the local logo
							// name, so the next pass skips it.
							dbh.getWritableDatabase().execSQL("UPDATE channels SET scaled = '1'"+extralogoinfo+" WHERE _id="+chididup);
		    		    }
				    
			    	 }
		    	        
		        }
    	}//is not null
}  //for loop
    c.close();
    dbh.close();
}
    c.close();
    dbh.close();
    
}

	    catch(Exception e) { 
	erroroc=true;
	e.printStackTrace();
	   	}    
		    // The final notification drops to minimum priority and can be dismissed; it is only
		    // posted when sdkVersion is above 15, like the progress updates.
		    if(MyAV.sdkVersion>15) {
			
	    		notification = new Notification.Builder(ResizeChanService.this)   					
	    		.setContentTitle("Finished ") 
	    		.setContentText("Downloaded channel Logos for "+MyAV.countryCode+" 100%")
	    		.setSmallIcon(R.drawable.myav_logo_noti)
		        .setProgress(100, (int)100,false)
		        .setPriority(Notification.PRIORITY_MIN)
		        .setAutoCancel(true)
		        .setOngoing(false)
				.build();
	    		ResizeChanService.this.startForeground(1338,
	    		notification);
            
		    }
		    System.out.println("chid=errorhappened"+erroroc);	
			if(erroroc==false) {
				System.out.println("chid=SETTING PREFR");	

            	// The flag is cleared and logosUpdated is set only when no row failed; otherwise
            	// the preference stays at 1.
            	MyAV.resizeChanLogos=0;
        		SharedPreferences sharedPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        		prefsEditor.putInt("RESIZECHANLOGOS", MyAV.resizeChanLogos);
        		MyAV.logosUpdated=1;
        		prefsEditor.commit();		
		   }

		    // Records which device the finished pass was for, and the service then stops itself.
		    // Releasing isListening last lets a new start begin a fresh pass.
		    MyAV.resizedProduct=prodnum;
					stopSelf();
					stopForeground(true);
					SharedState.isListening=false;
						
				}//end run
			}).start(); 
		
        }
		System.out.println("Resize Chan Logos SERVICEENDING");
        // If the process is killed, the system does not recreate the service or redeliver the
        // intent.
        return Service.START_NOT_STICKY;
    }
}
