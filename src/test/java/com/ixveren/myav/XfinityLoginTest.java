/*
 * Runs the Xfinity login from MyAV's menu against a local HTTPS server with two handlers.
 * /xip/login answers by the posted password: right gives a key and secret, bad gives 401, and any
 * other gives 503. The account handler returns the static account JSON only to requests signed
 * with that key and secret. The static fields are shared between the test thread and the server's
 * threads and are reset in startServer. Each test seeds products_found, starts MyAV, fills the
 * form through enter, and polls with waitFor until the background work has landed in MyAV's static
 * device lists.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveren.myav.colorpicker.LoginForm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The Xfinity login from MyAV's menu against a local stand-in of xip.comcast.net: the name maps to
 * 127.0.0.1 through the hosts file in surefire's argLine, port 443 is the one the login URLs fix,
 * and the clients (HttpsURLConnection and OkHttp) trust only the test certificate in xip.p12 (CN and
 * SAN xip.comcast.net).
 */
@RunWith(RobolectricTestRunner.class)
public class XfinityLoginTest {
	/**
	 * Synchronized because the server's handler threads add forms while the test thread reads
	 * them.
	 */
	static final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
	static volatile String account;
	/**
	 * Volatile like account, since server threads read what the test sets. The first test holds it
	 * at 1 so the account reply waits until the green interim status has been checked; at 0, await
	 * returns at once.
	 */
	static volatile CountDownLatch accountGate;
	HttpsServer server;

	@Before
	public void startServer() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(TestData.keyStore("/xip.p12", "testpass"));
		SSLContext clientTls = SSLContext.getInstance("TLS");
		clientTls.init(null, tmf.getTrustManagers(), null);
		// A JVM-wide default: every HttpsURLConnection created afterwards uses this context, which
		// trusts only xip.p12.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
		// OkHttp, which posts the login form, trusts the platform's trust store
		System.setProperty("javax.net.ssl.trustStore", XfinityLoginTest.class.getResource("/xip.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "testpass");

		server = TestData.httpsServer("/xip.p12", "testpass", 443);
		server.createContext("/xip/login", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			logins.add(form);
			// Matching with an & on both sides takes only the whole password field followed by
			// another field. For example, 'username=al&password=right&deviceId=...' matches, but
			// 'password=righter&' does not.
			if (form.contains("&password=right&"))
				reply(exchange, 200, "{\"consumerKey\":\"KEY\",\"consumerSecret\":\"SECRET\",\"greetingName\":\"Al\"}");
			else if (form.contains("&password=bad&"))
				reply(exchange, 401, "{\"error\":\"Incorrect username or password\"}");
			else
				reply(exchange, 503, "{\"error\":\"try later\"}");
		});
		server.createContext("/xip/proxy/rtune/account/unified/", exchange -> {
			try {
				// Waits at most 5 seconds; a timeout or an interrupt both fall through to the
				// reply.
				accountGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The header must be 'Basic ' followed by the Base64 of KEY:SECRET, the key and secret
			// the login reply gave; anything else gets 401 with '{}'.
			boolean keyed = ("Basic " + Base64.getEncoder().encodeToString("KEY:SECRET".getBytes())).equals(exchange.getRequestHeaders().getFirst("Authorization"));
			reply(exchange, keyed ? 200 : 401, keyed ? account : "{}");
		});
		server.start();
		// Shared statics are cleared for each test: the form log, the gate (opened at 0), and
		// LoginForm's static username and password.
		logins.clear();
		accountGate = new CountDownLatch(0);
		LoginForm.username = null;
		LoginForm.password = null;
	}

	@After
	public void stopServer() {
		// A delay of 0 stops at once without waiting for open exchanges, freeing port 443 for the
		// next test's server.
		server.stop(0);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	static void reply(HttpExchange exchange, int code, String body) throws IOException {
		// The declared length is the UTF-8 byte count, not the char count; closing the body stream
		// ends the exchange.
		byte[] data = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs up to 100 rounds of queued main-looper work, sleeping 50 ms after each, which gives
		// background threads about 5 seconds. The final call asserts, so a condition that never
		// holds fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	static String product(int i) {
		// Index i is one device across MyAV's parallel lists, joined with '|'. A null field shows
		// as 'null', as with the TV's unset credentials.
		return MyAV.deviceIds.get(i) + "|" + MyAV.deviceHosts.get(i) + "|" + MyAV.deviceCategories.get(i) + "|" + MyAV.deviceModels.get(i) + "|" + MyAV.deviceBrands.get(i) + "|"
				+ MyAV.deviceNames.get(i) + "|" + MyAV.deviceMacAddresses.get(i) + "|" + MyAV.deviceWakeMacs.get(i) + "|" + MyAV.deviceUsernames.get(i) + "|" + MyAV.devicePasswords.get(i);
	}

	static String box(String id, String key) {
		// For example, box("box-1", "k1") names the device 'box-1 room' with deviceKey k1, which
		// the first test expects stored as host WEB---k1.
		return "{\"name\":\"" + id + " room\",\"type\":\"X1\",\"deviceId\":\"" + id + "\",\"rtune\":{\"deviceKey\":\"" + key + "\"}}";
	}

	static void enter(MyAV activity, String username, String password) {
		((EditText) activity.findViewById(60001)).setText(username);
		((EditText) activity.findViewById(60002)).setText(password);
		// The OK view is looked up on the whole window, so callers wait for the form first.
		activity.getWindow().getDecorView().findViewWithTag("OK").performClick();
	}

	@Test
	public void loginFromMenuAddsBoxesThatAreSavedAndLoadedAtStart() throws Exception {
		TestData.runSql("-- database: products_found\n"
				+ "INSERT INTO productsfound (_id,uuid,ip,type,modelname,make,friendlyname,mac,wol) VALUES (0,'tv-1','127.0.0.1','TV','KD55','SONY','Den TV','aa:bb','cc:dd');\n"
				+ "INSERT INTO productsfound (_id,uuid,modelname) VALUES (1,'lost-1','TIMEOUT-3');\n");
		account = "{\"account\":{\"id\":\"7\"},\"devices\":[" + box("box-1", "k1") + "," + box("box-2", "k2") + "]}";
		accountGate = new CountDownLatch(1);
		final ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class).setup();
		final MyAV activity = controller.get();
		assertEquals(Arrays.asList("tv-1", "lost-1"), MyAV.deviceIds);

		// There are no stored credentials yet, so menu item 4 brings up the login form.
		shadowOf(activity).clickMenuItem(4);
		final View root = activity.getWindow().getDecorView();
		waitFor(() -> root.findViewWithTag("OK") != null);
		assertTrue(TestData.findByText(root, "Username") != null && TestData.findByText(root, "Password") != null && TestData.findByText(root, "Show") != null);
		enter(activity, "al", "right");
		final TextView status = (TextView) activity.findViewById(60010);
		waitFor(() -> status.getText().toString().equals("Logged in, please wait"));
		assertEquals(Color.GREEN, status.getCurrentTextColor());
		accountGate.countDown();

		// Adding the boxes ends with MyAV recreated, so the controller then holds a new instance.
		waitFor(() -> controller.get() != activity);
		assertEquals("username=al&password=right&deviceId=" + MyAV.pairingDeviceId + "&deviceName=" + URLEncoder.encode(MyAV.deviceName, "UTF-8")
				+ "&deviceType=Android&appId=YOUR_APP_ID", logins.get(0));
		// loaded back by the recreated MyAV: the TIMEOUT- entry was dropped on save
		assertEquals(3, MyAV.deviceIds.size());
		assertEquals("tv-1|127.0.0.1|TV|KD55|SONY|Den TV|aa:bb|cc:dd|null|null", product(0));
		// Xfinity boxes get host 'WEB---' plus the device key, a fixed category, model and brand,
		// the username and password used to log in, and no MAC values.
		assertEquals("box-1|WEB---k1|CABLE|XFINITYX1|COMCAST|box-1 room|null|null|al|right", product(1));
		assertEquals("box-2|WEB---k2|CABLE|XFINITYX1|COMCAST|box-2 room|null|null|al|right", product(2));
		assertEquals("KEY", MyAV.consumerKeys.get(2));
		assertEquals("US", MyAV.countryCode);
		assertEquals("US", activity.getSharedPreferences("UserInfo", 0).getString("COUNTRYCODE", null));
	}

	@Test
	public void storedCredentialsLogInWithoutFormAndRefreshKnownBox() throws Exception {
		TestData.runSql("-- database: products_found\n"
				+ "INSERT INTO productsfound (_id,uuid,ip,type,modelname,make,username,password) VALUES (0,'box-1','WEB---old','CABLE','XFINITYX1','COMCAST','al','right');\n");
		account = "{\"account\":{\"id\":\"7\"},\"devices\":[" + box("box-1", "k9") + "]}";
		final ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class).setup();
		MyAV activity = controller.get();

		shadowOf(activity).clickMenuItem(4);
		// The stored credentials are posted with no typing. box-1 is updated in place to key k9,
		// with no new row, no form view 50010 and no recreate.
		waitFor(() -> "WEB---k9".equals(MyAV.deviceHosts.get(0)));
		assertTrue(logins.get(0).startsWith("username=al&password=right&"));
		assertEquals(Arrays.asList("KEY", "SECRET"), Arrays.asList(MyAV.consumerKeys.get(0), MyAV.consumerSecrets.get(0)));
		assertEquals(1, MyAV.deviceIds.size());
		assertNull(activity.findViewById(50010));
		assertTrue(controller.get() == activity);
	}

	@Test
	public void wrongPasswordBlanksStoredCredentialsAndAsksAgainOtherReplyShowsError() throws Exception {
		// Two COMCAST rows hold the wrong password, and the SONY row holds other credentials.
		TestData.runSql("-- database: products_found\n"
				+ "INSERT INTO productsfound (_id,uuid,make,username,password) VALUES (0,'box-1','COMCAST','al','bad'),(1,'tv-1','SONY','admin','pw'),(2,'box-2','COMCAST','al','bad');\n");
		final MyAV activity = Robolectric.buildActivity(MyAV.class).setup().get();

		shadowOf(activity).clickMenuItem(4);
		waitFor(() -> activity.findViewById(60002) != null);
		// The 401 for the stored password blanked only the COMCAST rows' credentials.
		assertEquals(Arrays.asList("", "admin", ""), MyAV.deviceUsernames);
		assertEquals(Arrays.asList("", "pw", ""), MyAV.devicePasswords);

		enter(activity, "al", "bad");
		final TextView status = (TextView) activity.findViewById(60010);
		waitFor(() -> status.getText().toString().equals("Incorrect username or password") && LoginForm.password == null);
		assertEquals(Color.RED, status.getCurrentTextColor());
		enter(activity, "al", "other");
		waitFor(() -> status.getText().toString().equals("Error"));
		assertEquals(Color.RED, status.getCurrentTextColor());
		// The stored password, 'bad' and 'other' make three posts; 'other' got 503, which is shown
		// as a red Error.
		assertEquals(3, logins.size());
	}
}
