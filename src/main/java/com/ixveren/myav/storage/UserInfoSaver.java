package com.ixveren.myav.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoSaver {

	public UserInfoSaver(Activity activity, final String key, final String userID,	final String userName) {
		final Activity activity2 = activity;
		
		new Thread() { 
			public void run() {
				// one save at a time, so that each reads what the one before wrote
				synchronized (UserInfoSaver.class) {
				if (userID!=null) {
					String saveThis;
					final SharedPreferences appPreferences = activity2.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
					String existingSettings = appPreferences.getString(key, "");
					if (existingSettings==null || existingSettings.length()<=3 ) {
						saveThis = userName+"%@"+userID;
					}
					else if (existingSettings!=null && (existingSettings+"----").contains("%@"+userID+"----") ) {
						int startOfUserName = 0;
						// The name ends at the "%@" before the whole id, the id ending its entry.
						// For example, in "bob%@42" the name ends at 3.
						int endOfUserName = (existingSettings+"----").indexOf("%@"+userID+"----");
						// With no "----" before the name, lastIndexOf gives -1, so the start is 3.
						// That case resets to 0 for the first entry.
						startOfUserName = existingSettings.lastIndexOf("----",endOfUserName-1)+4;
						if (startOfUserName<=4)
							startOfUserName=0;
						saveThis = existingSettings.substring(0, startOfUserName)+userName+existingSettings.substring(endOfUserName);
					}
					else{
						saveThis = existingSettings+"----"+userName+"%@"+userID;
					}
					
					SharedPreferences.Editor editor = appPreferences.edit();
					editor.putString(key, saveThis);
					editor.commit();
				}
				}
			} 
		}.start();
	}
}
