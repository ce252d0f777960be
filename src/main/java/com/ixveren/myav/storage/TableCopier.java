/*
 * Copies device settings between SharedState.deviceList and a table in the "settings" database.
 * The copy runs on a new thread, in the direction set by the constructor flag, and the constructor
 * returns before it ends. Each device is a list of 25 strings, stored as one row whose column 0 is
 * _id. Writing empties the table and inserts every device only for "lightingsettings"; reading
 * replaces the list with the table's rows.
 */
package com.ixveren.myav.storage;

import android.app.Activity;
import android.database.Cursor;

import com.ixveren.myav.ChannelDatabaseHelper;
import com.ixveren.myav.SharedState;

import java.util.ArrayList;
import java.util.List;

public class TableCopier {
	
	/**
	 * The flag is static, so it covers every instance: only one copy of any table runs at a time.
	 */
	public static boolean busy = false;

	public TableCopier(Activity activity, String _sqlTableName, boolean _fromSharedStateToDatabase) {
		final Activity activity2 = activity;
		final String tableName = _sqlTableName;
		final boolean toDatabase = _fromSharedStateToDatabase;
		
		// A request made while another copy runs is dropped, not queued. busy is set before the
		// thread starts and cleared only at the end of run.
		if (!busy) {
			busy = true;
			new Thread() { 
				public void run() { 
					int numberOfRows, numberOfColumns;
					ChannelDatabaseHelper channelDatabase = new ChannelDatabaseHelper(activity2.getBaseContext(), "settings", null, 1);
					if (toDatabase) {
						channelDatabase.getWritableDatabase().execSQL("DELETE FROM "+tableName);
						//Copy from SharedState to the database
						if (tableName.equals("lightingsettings")) {
							String sql, columnContent;
							numberOfRows = SharedState.deviceList.size();
							// Each device row gets an _id equal to its position in the list,
							// followed by its 25 values in the column order listed. This matches
							// what the read side takes from columns 1 to 25.
							for (int r=0 ; r<numberOfRows ; r++) {
								List<String> deviceSettings = SharedState.deviceList.get(r);
								numberOfColumns = 25;
								sql = "INSERT INTO "+tableName+" (_id,uuid,system,tn,type,name,brightscale,bri,onoff," +
										  "hue,sat,ct,xy,reachable,profilenumber,lightgroup,favbar,lightnum,lightoncode,lightoffcode,briupcode," +
										  "bridowncode,commandelay,hsvcode,hsvrange,rgbcolourcode)"+
										  " VALUES ("+r;
								for (int c=0 ; c<numberOfColumns ; c++) {
									columnContent = deviceSettings.get(c);
									// Quotes are doubled for SQL, so it's is written as 'it''s'. A
									// null entry becomes SQL null.
									if (columnContent!=null)
										columnContent = columnContent.replace("'", "''");
									if (columnContent==null)
										sql += ",null";
									else
										sql += ",'"+columnContent+"'";
								}
								sql += ");";
								channelDatabase.getWritableDatabase().execSQL(sql);
							}
						}
					}
					else {
						Cursor cursor = channelDatabase.getReadableDatabase().rawQuery("SELECT * FROM "+tableName, null);
						numberOfRows = cursor.getCount();
						// The list is replaced before any row is read, so an empty table leaves it
						// empty.
						SharedState.deviceList = new ArrayList<List<String>>();
						if (numberOfRows>0 && cursor !=null) {
							for (int r=0 ; r<numberOfRows ; r++) {
								cursor.moveToPosition(r);
								List<String> deviceSettings = new ArrayList<String>();
								numberOfColumns = 26;
								// Column 0, the _id, is skipped; columns 1 to 25 give 25 strings
								// per device.
								for (int c=1 ; c<numberOfColumns ; c++) {
									deviceSettings.add(cursor.getString(c));
								}
								SharedState.deviceList.add(deviceSettings);
							}
						}
						cursor.close();
					}
					channelDatabase.close();
					
					busy = false;
				} 
			}.start();
		}
	}
}
