/*
 * Saves the discovered-device data, held as parallel static lists in MyAV, into the productsfound
 * table of the "products_found" database. The table is emptied first. After that, one INSERT is
 * built per list index, with every value escaped by DatabaseUtils.sqlEscapeString or written as
 * SQL null. Entries whose model name contains "TIMEOUT-" are not saved; instead, their slots in
 * the lists are cleared. The helper is closed once the loop ends.
 */
package com.ixveren.myav.db;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;

import com.ixveren.myav.ChannelDatabaseHelper;
import com.ixveren.myav.MyAV;

public class FoundProductsStore {

	/**
	 * Each call replaces the whole table, so the stored rows always mirror the lists as they stand
	 * after this pass.
	 */
	public void saveFoundProducts(Activity activity,Context context) {
		   ChannelDatabaseHelper dbHelper = new ChannelDatabaseHelper(context,"products_found", null, 1);
		   String sql="DELETE FROM productsfound";
		   dbHelper.getWritableDatabase().execSQL(sql); // starts the table from scratch
		   // MyAV.deviceIds sets the count. Every other list is read at the same index, so each must be at
		   // least as long.
		   int deviceCount=MyAV.deviceIds.size();
		   String uuid;
		   for (int i=0;i<deviceCount;i++) {
		       sql="INSERT INTO productsfound (_id,uuid,ip,xmlurl,type,modelname,make,friendlyname,modelnumber,iconurl,mac,upnptransport,upnpserver,foundmake,foundmodel,profilenumber,updatetime,isfixed,irpoweron,wol,powerondevice,serials,controlurls,username,password) VALUES (";
		       // _id is the list index itself, so skipped entries leave gaps. For example, saving
		       // only indexes 0 and 2 gives _id values 0 and 2.
		       sql+=i+"";
		       uuid=MyAV.deviceIds.get(i);
		       // A null at this index in MyAV.deviceIds skips the index entirely.
		       if (uuid!=null) {
		           String type=MyAV.deviceCategories.get(i);
		           String modelname=MyAV.deviceModels.get(i);
		           // A model name containing "TIMEOUT-" drops the entry. It is not written, and
		           // its slot is nulled in MyAV.deviceIds and several other lists, so later saves skip it
		           // at the null check above. "TIMEOUTNC" does not contain "TIMEOUT-" and is still
		           // saved.
		           if (modelname!=null && modelname.contains("TIMEOUT-")) {
		    		   // Setting slots to null instead of removing them keeps every list aligned
		    		   // by index.
		    		   MyAV.deviceIds.set(i,null);
		    		   MyAV.deviceHosts.set(i,null);
		    		   MyAV.deviceProfileNumbers.set(i,null);
		    		   MyAV.deviceBrands.set(i,null);
		    		   MyAV.deviceCategories.set(i,null);
		    		   MyAV.deviceModels.set(i,null);
		    		   MyAV.deviceMacAddresses.set(i,null);
		    		   MyAV.deviceXmlUrls.set(i,null);  
		    		   MyAV.deviceIrCommands.set(i,null);
		    		   MyAV.deviceWakeMacs.set(i,null);
		    		   MyAV.deviceFixedFlags.set(i,null);
		    		   MyAV.deviceControlUrls.set(i,null);
		    	   } else {
          	           boolean stripDollars=true;
		    		   if (modelname!=null && modelname.equals("TIMEOUTNC")) stripDollars=false;
		    		   // Example: a type of "TV$" is stored as "TV", but it stays "TV$" when the
		    		   // model is "TIMEOUTNC".
		    		   if (type!=null && stripDollars==true ) type=type.replace("$", ""); // get rid of $
		    		   String upnpserver=MyAV.deviceUpnpServers.get(i);
		    		   String iconurl=MyAV.deviceIconUrls.get(i);
		    		   String make=MyAV.deviceBrands.get(i);   
		    		   String friendlyname=MyAV.deviceNames.get(i);
		    		   String mac=MyAV.deviceMacAddresses.get(i);
		    		   String isfixed=MyAV.deviceFixedFlags.get(i);
		    		   String ip=MyAV.deviceHosts.get(i);
		    		   String modelnumber=MyAV.deviceModelNumbers.get(i);
		    		   String foundmake=MyAV.deviceFoundMakes.get(i);
		    		   String foundmodel=MyAV.deviceFoundModels.get(i);
		    		   String upnptransport=MyAV.deviceUpnpTransports.get(i);
		    		   String xmlurl=MyAV.deviceXmlUrls.get(i);
		    		   String profilenumber=MyAV.deviceProfileNumbers.get(i);
		    		   String updatetime=MyAV.deviceUpdateTimes.get(i);
		    		   String irpoweron=MyAV.deviceIrCommands.get(i);
		    		   String powerondevice=MyAV.devicePowerOnDevices.get(i);
		    		   String wol=MyAV.deviceWakeMacs.get(i);
		    		   String serials=MyAV.deviceSerials.get(i);
		    		   String controlurls=MyAV.deviceControlUrls.get(i);
		    		   String netusername=MyAV.deviceUsernames.get(i);
		    		   String netpassword=MyAV.devicePasswords.get(i);
		    		   // BEACON entries are stored with a null xmlurl even when the list holds
		    		   // one.
		    		   if (type!=null && (type.equals("BEACON"))) {
		    	    		   xmlurl=null;
		    	       }
		    		   // uuid is known to be non-null here, so it needs no null branch. The values
		    		   // appended below must follow the column order in the INSERT, which gives 25
		    		   // values counting _id.
		    		   sql+=","+DatabaseUtils.sqlEscapeString(uuid);
		    		   // Every field follows this pattern. A non-null value is quoted with its
		    		   // single quotes doubled, for example O'Neil becomes 'O''Neil', and a null
		    		   // value is written as SQL null.
		    		   if (ip!=null) {
		   		          sql+=","+DatabaseUtils.sqlEscapeString(ip);
		    		   } else {
		   			      sql+=",null";
		    		   }
		    		   if (xmlurl!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(xmlurl);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    	       if (type!=null) {
		   		          sql+=","+DatabaseUtils.sqlEscapeString(type);
		   		       } else {
		   			      sql+=",null";
		   		       }
		    		   if (modelname!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(modelname);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (make!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(make);
		    		   } else {
		     			  sql+=",null";
		    		   } 
		    		   if (friendlyname!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(friendlyname);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (modelnumber!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(modelnumber);
		    		   } else {
		     			  sql+=",null";
		    		   }  
		    		   if (iconurl!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(iconurl);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (mac!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(mac);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (upnptransport!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(upnptransport);
		    		   } else {
		     			  sql+=",null";
		    		   } 
		    		   if (upnpserver!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(upnpserver);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (foundmake!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(foundmake);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (foundmodel!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(foundmodel);
		    		   } else {
		     			  sql+=",null";
		    		   }  
		    		   if (profilenumber!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(profilenumber);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (updatetime!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(updatetime);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (isfixed!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(isfixed);
		    		   } else {
		     			  sql+=",null";
		    		   }  
		    		   if (irpoweron!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(irpoweron);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (wol!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(wol);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (powerondevice!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(powerondevice);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (serials!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(serials);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (controlurls!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(controlurls);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (netusername!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(netusername);
		    		   } else {
		     			  sql+=",null";
		    		   }
		    		   if (netpassword!=null) {
		     		      sql+=","+DatabaseUtils.sqlEscapeString(netpassword);
		    		   } else {
		     			  sql+=",null";
		    		   }   
		    		   // The closing parenthesis completes the row. Each row is executed as its
		    		   // own statement.
		    		   sql+=");";
		    		   dbHelper.getWritableDatabase().execSQL(sql);
		    	   }
		       }
		   }
		   // The helper is closed only once, after the last insert.
		   dbHelper.close();
	}
	
}
