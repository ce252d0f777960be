package com.ixveren.myav;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: seed the app's databases with SQL and find views by their text.
 */
public class TestData {

	/** Runs SQL statements; a line "-- database: NAME" picks the database, settings first. */
	public static void runSql(String script) {
		Context context = RuntimeEnvironment.getApplication();
		String database = "settings";
		StringBuilder statement = new StringBuilder();
		for (String line : script.split("\n")) {
			if (line.startsWith("-- database:")) {
				database = line.substring(12).trim();
				continue;
			}
			statement.append(line).append("\n");
			if (line.trim().endsWith(";")) {
				SQLiteDatabase db = new ChannelDatabaseHelper(context, database, null, 1).getWritableDatabase();
				db.execSQL(statement.toString());
				db.close();
				statement.setLength(0);
			}
		}
	}

	public static View findByText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
