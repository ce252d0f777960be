package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveren.myav.colorpicker.PairingForm;
import com.ixveren.myav.storage.UserInfoSaver;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Pairing from MyAV: a Samsung 2014 TV by PIN and web socket, and the pairing form of other devices. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	/**
	 * The id saved pins and cookies are stored under for the layouts seeded here (setting 31).
	 */
	static final String MAC = "AA:BB:CC:DD:EE:FF";
	/**
	 * Requests seen by the HTTP handlers; synchronized because server threads append while the
	 * test thread reads.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Text messages the app sends on the web socket, preceded by an "open" entry holding the
	 * requested path.
	 */
	final List<String> wsLog = Collections.synchronizedList(new ArrayList<String>());
	final List<HttpServer> servers = new ArrayList<HttpServer>();
	WebSocketServer ws;
	/**
	 * Set by the grant handler and read by later /pair/ requests, which may run on other server
	 * threads.
	 */
	volatile boolean granted;

	@Before
	public void reset() {
		// Static state outlives a test in the same JVM; clearing sockets, reply buffers and
		// connection flags keeps one test's connection from answering the next.
		MyAV.currentLayout = 0;
		MyAV.pinCode = null;
		MyAV.sockets = new Socket[40];
		SharedState.replyBuffers = new StringBuilder[20];
		SharedState.isSearching = SharedState.isConnected = false;
		SharedState.socketSessionId = null;
		SocketConnection.sockets = new WebSocketClient[20];
		Arrays.fill(SocketConnection.connected, false);
	}

	@After
	public void stop() throws Exception {
		// Stopping the servers first makes the app's loops fail fast; waiting for both flags to
		// drop keeps a loop from running into the next test.
		for (HttpServer s : servers) s.stop(0);
		if (ws != null) ws.stop(500);
		SharedState.runState = 1; // ends the pairing and socket loops
		waitFor(() -> !SharedState.isSearching && !SharedState.isConnected);
	}

	/** Answers every request by path; logs "METHOD uri body authorization". */
	HttpServer serve(int port) throws Exception {
		HttpServer server = null;
		// Retries about every 100 ms, for around 10 s, before giving up.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (java.net.BindException e) { // a fixed port another test run holds
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// The \A delimiter makes next() return the whole body; an empty body has no token,
				// hence the hasNext check.
				Scanner s = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String body = s.hasNext() ? s.next() : "", uri = x.getRequestURI().toString();
				log.add(x.getRequestMethod() + " " + uri + " " + body + " " + x.getRequestHeaders().getFirst("Authorization"));
				// Later checks override earlier ones, so a path matching several rules gets the
				// last reply.
				String reply = "{}", tvPin = SecurePairingApi.toHex("5678");
				if (uri.startsWith("/ws/apps/CloudPINPage")) reply = "<state>stopped</state>";
				// Step 1 answers with the TV's own hello, the hex of PIN 5678.
				if (uri.contains("step=1")) reply = "{\"auth_data\":{\"server_hello\":\"" + tvPin + "\"}}";
				// Step 2 gets a session id only when the body proves the app used PIN 5678 with
				// the TV's hello; anything else gets {}.
				if (uri.contains("step=2") && body.contains(SecurePairingApi.toHex("5678:" + tvPin))) reply = "{\"auth_data\":{\"session_id\":\"7\"}}";
				if (uri.startsWith("/api/v2/")) reply = "{\"id\":\"uuid:tv1\"}";
				if (uri.startsWith("/socket.io/1/")) reply = "sid42:60:60:websocket";
				// The grant counts only with the PIN in the body and an Authorization header of
				// Basic plus the base64 of :1234 without line wrap (flag 2); once set, granted
				// stays true for the rest of the test.
				if (uri.startsWith("/pair/grant") && body.contains("1234") && ("Basic " + android.util.Base64.encodeToString(":1234".getBytes(), 2)).equals(x.getRequestHeaders().getFirst("Authorization"))) granted = true;
				// Until granted, every /pair/ request, including the repeated start request, gets
				// a waiting status.
				if (uri.startsWith("/pair/")) reply = granted ? "{\"auth_key\":\"c00k1e\"}" : "{\"status\":\"waiting\"}";
				byte[] out = reply.getBytes("UTF-8");
				// The fixed length matches the bytes written, so the client reads exactly the
				// reply.
				x.sendResponseHeaders(200, out.length);
				OutputStream o = x.getResponseBody();
				o.write(out);
				o.close();
			}
		});
		server.start();
		servers.add(server);
		return server;
	}

	/** The TV's pairing (8080), socket.io (8000) and api (8001) ports, and its web socket. */
	void startSamsungTv(String savedPins) throws Exception {
		serve(8080);
		serve(8000);
		serve(8001);
		new HttpRequestTask().sendRequest("http://127.0.0.1:8080/", "", null, "20000"); // loads the HTTP client before the TV's short timeouts
		// Drops the warm-up request so tests index only the app's own requests.
		log.clear();
		ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket c, ClientHandshake h) { wsLog.add("open " + h.getResourceDescriptor()); }
			public void onMessage(WebSocket c, String m) { wsLog.add(m); }
			public void onClose(WebSocket c, int code, String reason, boolean remote) {}
			public void onError(WebSocket c, Exception e) {}
			public void onStart() {}
		};
		ws.start();
		waitFor(() -> ws.getPort() > 0); // -1 until bound
		// Setting 4 is a web socket URL template the app fills with the control IP and the
		// socket.io session id; the part of setting 10 after ---- is the first message the app
		// sends once the socket opens. The PAIRINGMSG button asks for a PIN with the given prompt.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'SAMSUNG'),(0,1,'Samsung TV'),(0,2,'TV'),(0,3,'127.0.0.1'),(0,5,''),(0,6,''),(0,7,'2014'),"
				+ "(0,10,'50----1::/com.samsung.companion'),(0,31,'" + MAC + "'),(0,4,'ws://<controlip>:" + ws.getPort() + "/socket.io/1/websocket/<samsungsocketurl>');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,2,0,'PAIRINGSTART'),(0,0,0,'KEY_HOME'),(0,2,1,'PAIRINGMSG'),(0,0,1,'PIN'),(0,8,1,'Enter the PIN on the TV'),"
				+ "(0,2,2,'Power'),(0,0,2,'KEY_POWER');\n");
		// Stored before the activity starts, so it is laid over the layout at startup.
		prefs().edit().putString("AUTHCOOKIE", savedPins).commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 passes of 50 ms, about 10 s; idling the main looper each pass runs UI work the
		// background threads post, and the final assert fails the test if the condition never
		// holds.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	static void enterPin(MyAV activity, String pin) {
		// 60001 is the id of the pairing form's entry field.
		EditText entry = (EditText) activity.findViewById(60001);
		entry.setText(pin);
		((ViewGroup) ((ViewGroup) entry.getParent().getParent()).getChildAt(1)).getChildAt(0).performClick(); // OK
	}

	static void tap(ActivityController<MyAV> c, String label) {
		TestData.findByText(c.get().getWindow().getDecorView(), label).performClick();
	}

	int indexOf(String prefix) {
		for (int i = 0; i < log.size(); i++) if (log.get(i).startsWith(prefix)) return i;
		return -1;
	}

	@Test
	public void samsungTvPairsWithPinReadOffTvThenOpensSocket() throws Exception {
		// Only another TV has a saved PIN, so this TV must show its PIN page first.
		startSamsungTv("2222%@OTHERTV");
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		waitFor(() -> indexOf("POST /ws/apps/CloudPINPage pin4") >= 0); // the TV shows its PIN page
		enterPin(c.get(), "5678");
		// The entered PIN lands in the device's slot 38, which the next attempt reads.
		assertEquals("5678", MyAV.devices[0][38]);
		waitFor(() -> !SharedState.isSearching); // the first attempt gives up once the form reloads MyAV
		log.clear();
		// Tapping a button of the TV starts a fresh connection attempt.
		tap(c, "Power");
		waitFor(() -> SocketConnection.connected[0]);
		// the saved PIN skips the PIN page and step 0
		assertTrue(log.get(0), log.get(0).startsWith("POST /ws/pairing?step=1&app_id=12345&device_id=" + MyAV.pairingDeviceId));
		assertTrue(log.get(0).contains(SecurePairingApi.toHex("5678")));
		assertTrue(indexOf("POST /ws/pairing?step=2") > 0 && indexOf("GET /socket.io/1/") > 0 && indexOf("POST /ws/apps/CloudPINPage") < 0);
		// The new PIN is appended after the other TV's entry, keyed by this TV's MAC.
		assertEquals("2222%@OTHERTV----5678%@" + MAC, prefs().getString("AUTHCOOKIE", null));
		waitFor(() -> wsLog.size() > 1);
		// The session id sid42 from the socket.io handshake reply fills the URL template, and the
		// first message comes from setting 10.
		assertEquals(Arrays.asList("open /socket.io/1/websocket/sid42", "1::/com.samsung.companion"), wsLog);
		tap(c, "Power");
		waitFor(() -> wsLog.contains("KEY_POWER"));
		// Hex-encoded args in a 5:: event are decoded into the layout's reply buffer.
		ws.broadcast("5::/com.samsung.companion:{\"name\":\"receiveCommon\",\"args\":\"" + SecurePairingApi.toHex("VOL 12") + "\"}");
		waitFor(() -> SharedState.replyBuffers[0].toString().contains("VOL 12"));
	}

	int count(String prefix, String part) {
		int n = 0;
		// Copying first avoids iterating the synchronized list while server threads append to it.
		for (String entry : log.toArray(new String[0])) if (entry.startsWith(prefix) && entry.contains(part)) n++;
		return n;
	}

	@Test
	public void rejectedSavedPinBringsTheFormBackAndTheNewPinPairs() throws Exception {
		// This TV's saved PIN 1111 does not match the fake TV's PIN, so pairing must fall back to
		// the form.
		startSamsungTv("5678%@OTHERTV----1111%@" + MAC);
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		assertNull(c.get().findViewById(50010)); // the saved PIN of this TV is laid over: no form
		// The saved PIN is in slot 38 before any request is made.
		assertEquals("1111", MyAV.devices[0][38]);
		tap(c, "Power");
		waitFor(() -> indexOf("POST /ws/apps/CloudPINPage pin4") >= 0 && c.get().findViewById(50010) != null);
		// After the rejected PIN the running PIN page is closed before being opened again, and the
		// stored PIN is cleared.
		assertTrue(indexOf("DELETE /ws/apps/CloudPINPage/run") > 0);
		assertNull(MyAV.devices[0][38]);
		c.pause(); // the relaunched pairing stops waiting for a PIN
		waitFor(() -> !SharedState.isSearching);
		// Extra time for a stray retry to reach the log before the counts are checked.
		Thread.sleep(300);
		// Exactly one step-1 attempt used the rejected PIN, and step 2 was never reached.
		assertEquals(1, count("POST /ws/pairing?step=1", SecurePairingApi.toHex("1111")));
		assertEquals(-1, indexOf("POST /ws/pairing?step=2"));
		c.resume();
		enterPin(c.get(), "5678");
		waitFor(() -> c.get().findViewById(50010) == null);
		tap(c, "Power");
		waitFor(() -> SocketConnection.connected[0]);
		assertEquals(1, count("POST /ws/pairing?step=1", SecurePairingApi.toHex("1111")));
		// Each PIN was tried exactly once.
		assertEquals(1, count("POST /ws/pairing?step=1", SecurePairingApi.toHex("5678")));
		assertTrue(indexOf("POST /ws/pairing?step=2") > 0);
		// The entry under this TV's MAC is replaced in place, not appended, and the other TV's
		// entry is kept.
		assertEquals("5678%@OTHERTV----5678%@" + MAC, prefs().getString("AUTHCOOKIE", null));
	}

	@Test
	public void pairingFormSendsPinAndStoresCookie() throws Exception {
		// Port 0 picks a free port.
		int port = serve(0).getAddress().getPort();
		// Buttons here are request templates: field 0 is host:port/path, optionally followed by
		// ---- and a body; field 1 is a regex that cuts the cookie out of a reply; field 10 is
		// NOHEADERS or a header name and value split by ,@. Placeholders such as <devicename>,
		// <pin>, <pin64> and <cookie> are filled by the app, and <pin64> must expand to the header
		// the grant handler checks.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'PHILIPS'),(0,1,'Hall TV'),(0,2,'TV'),(0,3,'127.0.0.1'),(0,4,'" + port + "'),(0,5,''),(0,6,''),(0,31,'" + MAC + "');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,2,0,'PAIRINGSTART'),(0,0,0,'<controlip>:<port>/pair/request----<devicename>'),(0,1,0,'(?<=\"auth_key\":\")[a-z0-9]+'),(0,10,0,'NOHEADERS'),"
				+ "(0,2,1,'PAIRINGSENDPIN'),(0,0,1,'<controlip>:<port>/pair/grant----{\"pin\":\"<pin>\"}'),(0,10,1,'Authorization,@Basic <pin64>'),"
				+ "(0,2,2,'PAIRINGMSG'),(0,0,2,'PIN'),(0,2,3,'Mute'),(0,0,3,'<controlip>:<port>/key/mute?auth=<cookie>'),(0,10,3,'NOHEADERS');\n");
		// An existing entry for another device, which the new cookie must be appended after.
		prefs().edit().putString("AUTHCOOKIE", "oldc00k1e%@OTHER").commit();
		final ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		// The status view starts with this text and is held so its later texts can be read.
		final TextView status = (TextView) TestData.findByText(c.get().getWindow().getDecorView(), "Not paired");
		// the start command is resent while waiting, with the phone's name filled in each time
		waitFor(() -> count("POST /pair/request " + MyAV.deviceName + " ", "") > 1 && status.getText().toString().startsWith("Not authorised "));
		enterPin(c.get(), "1234");
		waitFor(() -> "Paired ".equals(status.getText().toString()) && c.get().findViewById(50010) == null);
		// The PIN reached both the body template and the Basic header, which is what set granted.
		assertTrue(indexOf("POST /pair/grant {\"pin\":\"1234\"} Basic OjEyMzQ=") > 0);
		// The regex cut c00k1e out of the auth_key reply and stored it in slot 38.
		assertEquals("c00k1e", MyAV.devices[0][38]);
		waitFor(() -> ("oldc00k1e%@OTHER----c00k1e%@" + MAC).equals(prefs().getString("AUTHCOOKIE", null)));
		c.pause().stop().destroy();
		// the next start lays the saved cookie over the layout and its commands
		MyAV.devices = new String[40][60];
		// The devices array was just reset, so the cookie can only come from the saved preference.
		ActivityController<MyAV> next = Robolectric.buildActivity(MyAV.class).setup();
		assertNull(next.get().findViewById(50010));
		tap(next, "Mute");
		// <cookie> in the Mute command was filled from the saved entry.
		waitFor(() -> indexOf("GET /key/mute?auth=c00k1e") >= 0);
	}

	/** A form asking for text takes text, also when built over a screen without its control area. */
	@Test
	public void textPairingFormTakesTextAndShowsWithoutControlArea() {
		// ENTRYONLY with a TEXT message builds a form whose entry takes plain text.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Hall TV');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,2,0,'PAIRINGSTART'),(0,0,0,'ENTRYONLY'),(0,2,1,'PAIRINGMSG'),(0,0,1,'TEXT');\n");
		MyAV a = Robolectric.buildActivity(MyAV.class).setup().get();
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) a.findViewById(60001)).getInputType());
		// Emptying the parent of view 50001 leaves a screen without its control area for the
		// second form to be built over.
		ViewGroup main = (ViewGroup) a.findViewById(50001).getParent();
		main.removeAllViews();
		new PairingForm(a, a, 0);
		// The form attaches through posted work, so the looper is idled before looking for its
		// entry.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(60001) instanceof EditText);
	}

	/** Ids 4 and 2 are parts of other entries' ids and names. */
	@Test
	public void savedCookieReplacesTheEntryOfTheWholeId() throws Exception {
		// Entries are value%@id joined by ----; the ids 4 and 2 also occur inside 42 and a42.
		prefs().edit().putString("AUTHCOOKIE", "a42%@7----b%@42----c%@4").commit();
		MyAV a = Robolectric.buildActivity(MyAV.class).get();
		// Saving id 4 must replace only c%@4; id 2 has no entry of its own, so it is appended.
		new UserInfoSaver(a, "AUTHCOOKIE", "4", "d");
		new UserInfoSaver(a, "AUTHCOOKIE", "2", "e");
		waitFor(() -> "a42%@7----b%@42----d%@4----e%@2".equals(prefs().getString("AUTHCOOKIE", null)));
	}
}
