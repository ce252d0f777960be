package com.ixveren.myav.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.ixveren.myav.ChannelDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TableColumns {

	
	 public List<String> getColumnNames(Activity activity,Context context,String tableName,ChannelDatabaseHelper dbHelper) {
		  // tableName is inserted unquoted, so it must be a bare identifier.
		  String sql="PRAGMA table_info("+tableName+");";
		  Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
		  int rowCount=cursor.getCount(); 
		  List<String> columnNames = new ArrayList<String>();
		  if (rowCount>0 && cursor!=null) {
		     for (int row=0;row<rowCount;row++) {
		       cursor.moveToPosition(row); 
		       columnNames.add(cursor.getString(1));
		     }
		  } else {
			  columnNames=null;
		  }
		  cursor.close();
		  return columnNames;
    }
	
}
