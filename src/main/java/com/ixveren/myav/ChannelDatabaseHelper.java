/*
 * Creates the same eight tables in whichever database file a caller names, from onCreate, which
 * SQLiteOpenHelper runs only when that file is first created. Callers build a helper with a name
 * and version 1, query through getReadableDatabase or getWritableDatabase, and close it when done.
 * The three layout tables hold sparse arrays as one row per cell, and the other five are named
 * after the classes that fill them. onUpgrade is empty, so a change to TABLES never reaches a file
 * that already exists.
 */
package com.ixveren.myav;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one of the app's databases ("settings", "user_channels", "products_found", "myuserIRDB").
 * Every database gets every table, so a caller finds its table whichever name it opens.
 */
public class ChannelDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Run in this order by onCreate. IF NOT EXISTS means running a statement again on a file that
	 * already has the table does nothing.
	 */
	private static final String[] TABLES = {
		// storage/TableCopier: _id then the 25 light fields, in this order
		"CREATE TABLE IF NOT EXISTS lightingsettings (_id INTEGER PRIMARY KEY, uuid TEXT, system TEXT, tn TEXT, type TEXT, name TEXT,"
				+ " brightscale TEXT, bri TEXT, onoff TEXT, hue TEXT, sat TEXT, ct TEXT, xy TEXT, reachable TEXT, profilenumber TEXT,"
				+ " lightgroup TEXT, favbar TEXT, lightnum TEXT, lightoncode TEXT, lightoffcode TEXT, briupcode TEXT, bridowncode TEXT,"
				+ " commandelay TEXT, hsvcode TEXT, hsvrange TEXT, rgbcolourcode TEXT)",
		// db/InputTable: prodorder is a number so that ORDER BY puts row 10 after row 9
		"CREATE TABLE IF NOT EXISTS avrinputs (avrmodel TEXT, command TEXT, defaultlabel TEXT, userlabel TEXT, assignedto TEXT,"
				+ " sendpoweron TEXT, macro TEXT, bgcolour TEXT, selectedcolour TEXT, prodorder INTEGER)",
		// db/FoundProductsStore: _id then 24 fields, in the order it inserts them
		"CREATE TABLE IF NOT EXISTS productsfound (_id INTEGER PRIMARY KEY, uuid TEXT, ip TEXT, xmlurl TEXT, type TEXT, modelname TEXT,"
				+ " make TEXT, friendlyname TEXT, modelnumber TEXT, iconurl TEXT, mac TEXT, upnptransport TEXT, upnpserver TEXT,"
				+ " foundmake TEXT, foundmodel TEXT, profilenumber TEXT, updatetime TEXT, isfixed TEXT, irpoweron TEXT, wol TEXT,"
				+ " powerondevice TEXT, serials TEXT, controlurls TEXT, username TEXT, password TEXT)",
		// ResizeChanService: scaled is '0' until the logo is resized, then '1'
		"CREATE TABLE IF NOT EXISTS channels (_id INTEGER PRIMARY KEY, name TEXT, logo TEXT, type TEXT, scaled TEXT DEFAULT '0')",
		// net/BroadlinkRemote: learned IR codes, matched on COMMAND, codeset, make and type
		"CREATE TABLE IF NOT EXISTS buttons (code TEXT, COMMAND TEXT, codeset TEXT, make TEXT, type TEXT)",
		// MyAV's layouts: one row per non-null cell of devices[layout][field]
		"CREATE TABLE IF NOT EXISTS layoutsettings (layout INTEGER, field INTEGER, value TEXT)",
		// and of buttons[layout][field][position]
		"CREATE TABLE IF NOT EXISTS layoutbuttons (layout INTEGER, field INTEGER, position INTEGER, value TEXT)",
		// and of statusItems[layout][item][field]
		"CREATE TABLE IF NOT EXISTS layoutstatus (layout INTEGER, item INTEGER, field INTEGER, value TEXT)"
	};

	/**
	 * The name picks the database file. Every caller in this document passes version 1 and a null
	 * factory.
	 */
	public ChannelDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only while the file is being created. A table added to TABLES later is not
		// made in files that already exist, because onUpgrade does nothing.
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	/**
	 * Every caller opens version 1, so there is nothing to upgrade yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
