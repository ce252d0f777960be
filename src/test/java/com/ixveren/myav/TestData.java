/*
 * Static helpers for the Robolectric tests: runSql writes rows into the app's SQLite databases
 * through ChannelDatabaseHelper before an activity starts, httpsServer builds a TLS server from a
 * classpath keystore, and findByText locates views in a built activity so tests can click them.
 */
package com.ixveren.myav;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test helpers: seed the app's databases with SQL, serve https with a test key and find views by
 * their text.
 */
public class TestData {

	/** Runs SQL statements; a line "-- database: NAME" picks the database, settings first. */
	public static void runSql(String script) {
		Context context = RuntimeEnvironment.getApplication();
		// Statements before any database line go to settings.
		String database = "settings";
		StringBuilder statement = new StringBuilder();
		for (String line : script.split("\n")) {
			if (line.startsWith("-- database:")) {
				// 12 is the length of "-- database:", so the trimmed rest names the database for
				// the following statements.
				database = line.substring(12).trim();
				continue;
			}
			statement.append(line).append("\n");
			// A statement may span lines and runs once a line ends with ;, and lines after the
			// last ; are never run.
			if (line.trim().endsWith(";")) {
				// Each statement opens, runs and closes its own connection, so its rows are stored
				// before the next statement or the activity reads them.
				SQLiteDatabase db = new ChannelDatabaseHelper(context, database, null, 1).getWritableDatabase();
				db.execSQL(statement.toString());
				db.close();
				statement.setLength(0);
			}
		}
	}

	public static KeyStore keyStore(String resource, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The resource is resolved against this class's package unless it starts with /.
		keys.load(TestData.class.getResourceAsStream(resource), password.toCharArray());
		return keys;
	}

	/** An https server on 127.0.0.1:port (0 for any) with the key of a test keystore. */
	public static HttpsServer httpsServer(String keystore, String password, int port) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(keystore, password), password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source fall back to the defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Returned unstarted, so the caller adds contexts and starts it.
		return server;
	}

	public static View findByText(View view, String text) {
		// Matches the whole text exactly; the first match in depth-first child order wins, and
		// null means no view has that text.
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
