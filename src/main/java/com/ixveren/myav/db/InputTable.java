/*
 * Saves and reloads one model's inputs in the avrinputs table of the "settings" database. The data
 * is a String[][] whose first index selects a field and whose second selects an input slot from 0
 * to 34. replaceInputs deletes the model's rows and inserts one row per slot, storing the slot
 * number as prodorder. loadInputs reads the rows back in prodorder order into a new array, using
 * the same field indexes.
 */
package com.ixveren.myav.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ixveren.myav.ChannelDatabaseHelper;

public class InputTable {
	
	/**
	 * The input array is read at fields 0, 1 and 8 to 13, for slots up to 34 unless a break comes
	 * first.
	 */
	public void replaceInputs(Activity activity,Context context,String[][] inputData,String model) {
		ChannelDatabaseHelper dbHelper = new ChannelDatabaseHelper(context,"settings", null, 1);
   	    // String.valueOf turns a null model into the text "null", so it is matched as that text.
   	    dbHelper.getWritableDatabase().execSQL("DELETE FROM avrinputs WHERE avrmodel="+DatabaseUtils.sqlEscapeString(String.valueOf(model))); // clear this model's inputs before reinserting
   	    // now store inputs
   	    for (int row=0;row<35;row++) {
   	      System.out.println("INPUTDB=="+"0="+inputData[0][row]+"1="+inputData[1][row]+"13="+inputData[13][row]);

   	      // The first slot with a null command ends the list, and later slots are not saved even
   	      // if they are filled.
   	      if (inputData[1][row]==null) break;
          String defaultlabel=inputData[0][row];
    	  String command=inputData[1][row];
    	  // Any command starting with "NOAVR-" is stored as "NOAVR-999". For example, "NOAVR-12"
    	  // becomes "NOAVR-999".
    	  if (command!=null && command.startsWith("NOAVR-")) {
        	  command="NOAVR-999";
          }
    	  // Field 13 is stored in the assignedto column.
    	  String jumplabel=inputData[13][row];
          String sendpoweron=inputData[8][row];
          String macro=inputData[9][row];
          String userlabel=inputData[10][row];
          String bg=inputData[11][row];
          String sel=inputData[12][row];
    	  // now insert a new record
    	  String sql="INSERT INTO avrinputs (avrmodel,command,defaultlabel,userlabel,assignedto,sendpoweron,macro,bgcolour,selectedcolour,prodorder) VALUES ("+DatabaseUtils.sqlEscapeString(String.valueOf(model));
		  if (command!=null) {
             sql+=","+DatabaseUtils.sqlEscapeString(command);
		  } else {
			 sql+=",null";
		  }
		  if (defaultlabel!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(defaultlabel);
			  } else {
				 sql+=",null";
		  }
		  if (userlabel!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(userlabel);
			  } else {
				 sql+=",null";
		  }
		  if (jumplabel!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(jumplabel);
			  } else {
				 sql+=",null";
		  }
		  if (sendpoweron!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(sendpoweron);
			  } else {
				 sql+=",null";
		  }
		  if (macro!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(macro);
			  } else {
				 sql+=",null";
		  }
		  if (bg!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(bg);
			  } else {
				 sql+=",null";
		  }
		  if (sel!=null) {
				 sql+=","+DatabaseUtils.sqlEscapeString(sel);
			  } else {
				 sql+=",null";
		  }
		  // prodorder is the slot index, and loadInputs sorts by it to restore the order.
		  sql+=","+row+");";
		  System.out.println("INPUTDB=="+sql);
          dbHelper.getWritableDatabase().execSQL(sql);
   	    }  
   	    dbHelper.close(); 
   	  
	}
	
	public String[][] loadInputs(Activity activity,Context context,String model) {
		   // Fields the query does not fill stay null.
		   String[][] out = new String[21][35];
		   String query="SELECT command,defaultlabel,userlabel,assignedto,sendpoweron,macro,prodorder,bgcolour,selectedcolour FROM avrinputs WHERE avrmodel="+DatabaseUtils.sqlEscapeString(String.valueOf(model))+" ORDER BY prodorder ASC";
	       int rowCount=0;
		   int row=0;
		   ChannelDatabaseHelper dbHelper = new ChannelDatabaseHelper(context,"settings", null, 1);
  	       // Column indexes below follow the SELECT list: 0 command, 1 defaultlabel, 2 userlabel,
  	       // 3 assignedto, 4 sendpoweron, 5 macro, 6 prodorder, 7 bgcolour, 8 selectedcolour.
  	       Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
	       rowCount=cursor.getCount();
	       if (rowCount>0 && cursor!=null) {
	         // Rows are packed from slot 0 upward, so gaps in prodorder close up.
	         for (row=0;row<rowCount;row++) {
	           cursor.moveToPosition(row);
			   // Field 0 takes the default label and field 1 takes the command, which matches the
			   // layout replaceInputs writes.
			   out[0][row]=cursor.getString(1);
			   out[1][row]=cursor.getString(0);
			   System.out.println("INPUTDB=COMMAND="+out[1][row]+" order"+cursor.getString(6));
			   String jumpto=cursor.getString(3);
			   // A stored text "null" is turned back into a real null. The user label gets the
			   // same treatment.
			   if (jumpto!=null && jumpto.equals("null")) {
             	   out[13][row]=null;
             	   System.out.println("INPUTDB=jumpto="+jumpto);
             } else {
                   out[13][row]=jumpto;
        	       System.out.println("INPUTDB=jumpto..NOT NULL="+jumpto);
             }
        	       out[8][row]=cursor.getString(4);
             	   out[9][row]=cursor.getString(5);
             	   String userlabel=cursor.getString(2);
    			   System.out.println("INPUTDB=userlabel="+userlabel);
             	   if (userlabel!=null && userlabel.equals("null")) {
            	       out[10][row]=null;
            	       
            	   } else {
            		   out[10][row]=userlabel;
            		   
            	   }
            	   out[11][row]=cursor.getString(7);
            	   out[12][row]=cursor.getString(8);
	         }
	       }
	       cursor.close();
	       dbHelper.close();
		 return out;
	}
	
}
