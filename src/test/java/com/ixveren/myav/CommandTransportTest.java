package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * Taps on MyAV buttons reach small servers on 127.0.0.1 over each transport CommandSender offers.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTransportTest {
	/**
	 * Decor view of the running activity, where tap finds buttons by label.
	 */
	View root;
	ServerSocket server;
	/**
	 * The HTTP handler thread fills this queue and request drains it with a timeout, so a request
	 * that arrives late is still seen.
	 */
	BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the server thread writes the last request's headers and the test thread
	 * reads them.
	 */
	volatile Headers headers;

	/**
	 * Resets the shared state sends rely on, seeds layout 0 from cells "field=value" (settings),
	 * "field,position=value" (buttons), "sitem,field=value" (status items) or
	 * "#position=label|code[|buttons[10]]", and starts MyAV. No prefix or suffix unless a cell gives one.
	 */
	void start(String... cells) throws Exception {
		// Sockets from an earlier test are still in the static array, so they are closed before
		// the array is replaced.
		for (Socket s : MyAV.sockets) if (s != null) s.close();
		MyAV.sockets = new Socket[40];
		SharedState.replyBuffers = new StringBuilder[20];
		SharedState.replyKeys = new String[20];
		SharedState.isSearching = SharedState.isConnected = false;
		SocketConnection.sockets = new WebSocketClient[20];
		MyAV.currentLayout = MyAV.commandMode = MyAV.sendErrors = MyAV.openDialogs = 0;
		StringBuilder sql = new StringBuilder();
		List<String> all = new ArrayList<String>(Arrays.asList("0=TEST", "1=Dev", "3=127.0.0.1"));
		all.addAll(Arrays.asList(cells));
		for (String cell : all) {
			String[] kv = cell.split("=", 2);
			String[] parts = kv[1].split("\\|");
			if (kv[0].startsWith("#")) {
				String x = kv[0].substring(1);
				// A "#x" cell writes the label as field 2 and the code as field 0 at button
				// position x, plus an optional third part as field 10 at that position.
				sql.append(row("2," + x, parts[0])).append(row("0," + x, parts[1]));
				if (parts.length > 2) sql.append(row("10," + x, parts[2]));
			} else {
				sql.append(row(kv[0], kv[1]));
			}
		}
		TestData.runSql(sql.toString());
		root = Robolectric.buildActivity(MyAV.class).setup().get().getWindow().getDecorView();
	}

	static String row(String key, String value) {
		// For example, "s1,13=20" goes to layoutstatus as (0,1,13,'20'), "11,1=55" to
		// layoutbuttons as (0,11,1,'55') and "6=\r" to layoutsettings. Every "s" is dropped from
		// the key and quotes in the value are doubled for SQL.
		String table = key.startsWith("s") ? "layoutstatus" : key.contains(",") ? "layoutbuttons" : "layoutsettings";
		return "INSERT INTO " + table + " VALUES (0," + key.replace("s", "") + ",'" + value.replace("'", "''") + "');\n";
	}

	/** A TCP device on an ephemeral port: the layout's port column points at it. */
	Socket startTcp(String... cells) throws Exception {
		// Port 0 takes a free port, and the backlog of 5 holds MyAV's connection until accept runs
		// after start.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		String[] all = Arrays.copyOf(cells, cells.length + 1);
		all[cells.length] = "4=" + server.getLocalPort();
		start(all);
		Socket device = accept();
		// accept only proves that a connect happened, while sockets[0] is set later by MyAV's own
		// thread, and sends need it.
		await(() -> MyAV.sockets[0] != null);
		return device;
	}

	Socket accept() throws Exception {
		// Three seconds bound both the wait for a connection and each later read, so a missing
		// send fails with SocketTimeoutException instead of hanging.
		server.setSoTimeout(3000);
		Socket s = server.accept();
		s.setSoTimeout(3000);
		return s;
	}

	/** Reads until every part has arrived, or with no parts to the end of the stream. */
	static String read(Socket s, String... parts) throws Exception {
		StringBuilder text = new StringBuilder();
		InputStream in = s.getInputStream();
		byte[] b = new byte[256];
		// With parts given, the loop stops once every part is in the text. With none, all stays
		// false and only end of stream (-1) ends it. ISO-8859-1 maps each byte to one char, so
		// control bytes compare as written.
		for (int n = 0; n >= 0; ) {
			boolean all = parts.length > 0;
			for (String p : parts) all &= text.indexOf(p) >= 0;
			if (all) break;
			n = in.read(b);
			if (n > 0) text.append(new String(b, 0, n, "ISO-8859-1"));
		}
		return text.toString();
	}

	void tap(String label) {
		TestData.findByText(root, label).performClick();
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for up to about 10 s, then asserts once more so a timeout fails on the
		// condition's last value.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	static boolean replied(String text) {
		return SharedState.replyBuffers[0].indexOf(text) >= 0;
	}

	/** Serves every path, answering "R" + path; requests are kept as "METHOD uri body". */
	int serve(HttpServer http) {
		http.createContext("/", (HttpExchange ex) -> {
			headers = ex.getRequestHeaders();
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// The reply is "R" plus the path, so a request for "/g?a=1" is answered "R/g", which
			// lets replied tell the requests apart.
			byte[] reply = ("R" + ex.getRequestURI().getPath()).getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		return http.getAddress().getPort();
	}

	String request() throws Exception {
		return requests.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void tcpSendsTextAndHexSequencesWaitingForReplies() throws Exception {
		// Field 6 ends each text command. In the Hx sequence "!@" separates steps: Hx0102 sends
		// bytes 1 and 2, HxWAIT-OK holds the rest until "OK" comes back, and HxWsecs-150 pauses
		// before the last byte.
		Socket dev = startTcp("6=\r", "#0=Power|PWON", "#1=Hex|Hx0102!@HxWAIT-OK!@Hx0304!@HxWsecs-150!@Hx05");
		tap("Power");
		assertEquals("PWON\r", read(dev, "\r"));
		tap("Hex");
		assertEquals("\1\2", read(dev, "\2"));
		// A 100 ms read that times out shows that nothing more was sent before the reply.
		dev.setSoTimeout(100);
		try {
			dev.getInputStream().read();
			fail("sent before the reply came");
		} catch (SocketTimeoutException e) {
		}
		dev.setSoTimeout(3000);
		dev.getOutputStream().write("OK".getBytes());
		assertEquals("\3\4", read(dev, "\4"));
		long t = System.currentTimeMillis();
		assertEquals("\5", read(dev, "\5"));
		assertTrue(System.currentTimeMillis() - t >= 100);
		assertTrue(replied("OK"));
	}

	@Test
	public void failedWritesCloseReconnectAndWarnAfterFive() throws Exception {
		Socket dev = startTcp("34=1", "#0=Power|PWON");
		// Starting from 4 errors, the first failed write makes 5 and the second makes the sixth.
		MyAV.sendErrors = 4;
		for (int i = 5; i <= 6; i++) {
			// A linger of 0 makes close reset the connection, so MyAV's next write fails instead
			// of being buffered.
			dev.setSoLinger(true, 0);
			dev.close();
			Thread.sleep(100);
			final Socket old = MyAV.sockets[0];
			tap("Power");
			dev = accept();
			await(() -> MyAV.sockets[0] != old);
			assertTrue(old.isClosed());
			// At the fifth error the count stays at 5 and no toast shows. At the sixth the count
			// drops back to 0 and a "CONNECTION ERROR" toast appears.
			assertEquals(i == 5 ? 5 : 0, MyAV.sendErrors);
			ShadowLooper.idleMainLooper();
			String toast = ShadowToast.getTextOfLatestToast();
			assertEquals(i == 6, toast != null && toast.startsWith("CONNECTION ERROR"));
		}
	}

	@Test
	public void connectPrefixOpensAConnectionForTheOneCommand() throws Exception {
		// The $CONNECT value in field 10 makes each command open its own connection. read with no
		// parts reads to end of stream, so each connection must close after its one command.
		Socket first = startTcp("6=\r", "10=$CONNECT-100", "#0=Power|PWON", "#1=Hex|Hx0a0b");
		tap("Power");
		assertEquals("PWON\r", read(accept()));
		// MyAV closes the startup connection, so its stream ends at once.
		assertEquals(-1, first.getInputStream().read());
		tap("Hex");
		assertEquals("\n\13", read(accept()));
	}

	@Test
	public void udpTargetSendsTheFormattedTextByteForByte() throws Exception {
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(3000);
		// Field 5 is a prefix, and the button's third part "|>port" sends the command by UDP to
		// that port instead of over the TCP connection.
		Socket dev = startTcp("5=\u00e9", "6=\r", "#0=On|%b64l%on%/b64l%|>" + udp.getLocalPort(), "#1=Power|PWON");
		tap("On");
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		udp.receive(p);
		udp.close();
		assertEquals("\u00e9\0\4b24=\r", new String(p.getData(), 0, p.getLength(), "ISO-8859-1"));
		// The datagram leaves from local port 38999, so binding that port below makes the next UDP
		// send fail.
		assertEquals(38999, p.getPort());
		// the local port taken: the failed UDP send leaves the TCP connection open
		Thread.sleep(100);
		DatagramSocket taken = new DatagramSocket(38999);
		tap("On");
		Thread.sleep(200);
		taken.close();
		tap("Power");
		assertTrue(read(dev, "\r").endsWith("PWON\r"));
	}

	/** The layout has no prefix or suffix rows: the URLs are sent as they are. */
	@Test
	public void httpTargetsGetPostAndPutWithReplies() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// "----" separates a URL from its body. <put> sends PUT and <get> sends GET, otherwise a
		// body gives POST and a bare URL gives GET. "Accept,@text/plain" in field 10 adds a
		// header, split into name and value at ",@".
		start("3=127.0.0.1:" + serve(http), "4=/s?c=<code>", "16=NOHEADERS", "#5=Send|ON", "#0=Get|<controlip>/g?a=1|Accept,@text/plain", "#1=Post|<controlip>/p----b1|NOHEADERS",
				"#2=Put|<controlip>/u<put>----b2|NOHEADERS", "#3=Put2|<controlip>/v<put>|NOHEADERS", "#4=Task|<controlip>/t<get>|NOHEADERS");
		// one at a time: the reply buffer is a plain StringBuilder shared by the sending threads
		tap("Get");
		assertEquals("GET /g?a=1 ", request());
		assertEquals("text/plain", headers.getFirst("Accept"));
		await(() -> replied("R/g"));
		tap("Post");
		assertEquals("POST /p b1", request());
		await(() -> replied("R/p"));
		tap("Put");
		assertEquals("PUT /u b2", request());
		await(() -> replied("R/u"));
		tap("Put2");
		assertEquals("PUT /v ", request());
		await(() -> replied("R/v"));
		tap("Task");
		assertEquals("GET /t ", request());
		await(() -> replied("R/t"));
		// the device's send string, with no uuid stored
		tap("Send");
		// Field 4 "/s?c=<code>" is filled with the code ON and posted with ON as the body.
		assertEquals("POST /s?c=ON ON", request());
		http.stop(0);
	}

	@Test
	public void taggedRequestsCarryTheLayoutsCredentials() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "?" before the label and field 7 "<tag>" make the stored reply come back wrapped, as
		// "<info>R/i</info>" below shows.
		start("3=WEB---127.0.0.1:" + serve(http), "42=0", "#0=?Info|http://<controlip>/i<get>|X-Test,@1", "7,0=<tag>",
				"#1=Cmd|http://<controlip>/c<post>|NOHEADERS");
		MyAV.consumerKeys.add("key");
		MyAV.consumerSecrets.add("secret");
		tap("?Info");
		assertEquals("GET /i ", request());
		assertEquals("1", headers.getFirst("X-Test"));
		// The Basic Authorization header appears once a consumer key and secret are added to MyAV.
		assertEquals("Basic a2V5OnNlY3JldA==", headers.getFirst("Authorization"));
		await(() -> replied("<info>R/i</info>"));
		tap("Cmd");
		assertEquals("POST /c ", request());
		http.stop(0);
	}

	@Test
	public void httpsTargetsPostThroughFetcherAndSender() throws Exception {
		HttpsServer https = TestData.httpsServer("/loopback.p12", "loopback", 0);
		// Field 4 is empty. The "https/pair" form is still posted to the same server, with
		// <authcid> filled from MyAV.pairingDeviceId.
		start("3=127.0.0.1:" + serve(https), "4=", "#0=Api|https://<controlip>/a----{\"k\":1}|Content-Type,@application/json",
				"#1=Pair|https/pair----id=<authcid>|NOHEADERS");
		tap("Api");
		assertEquals("POST /a {\"k\":1}", request());
		assertEquals("application/json", headers.getFirst("Content-Type"));
		await(() -> replied("R/a"));
		tap("Pair");
		assertEquals("POST /pair id=" + MyAV.pairingDeviceId, request());
		await(() -> replied("R/pair"));
		https.stop(0);
	}

	@Test
	public void webSocketOpensWithSetupMessagesThenCarriesCommands() throws Exception {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket c, ClientHandshake h) {
			}
			public void onClose(WebSocket c, int code, String reason, boolean remote) {
			}
			public void onMessage(WebSocket c, String message) {
				messages.add(message);
			}
			public void onError(WebSocket c, Exception e) {
			}
			public void onStart() {
				messages.add("started");
			}
		};
		ws.start();
		// Waiting for onStart makes sure the server listens before MyAV connects.
		assertEquals("started", messages.poll(3, TimeUnit.SECONDS));
		// Field 4 holds the WebSocket URL. "hello" and "again" from field 10 are sent as soon as
		// the socket opens, before any command.
		start("4=ws://<controlip>:" + ws.getPort(), "10=20----hello----20----again", "#0=Up|VOLUP");
		tap("Up");
		assertEquals("hello", messages.poll(3, TimeUnit.SECONDS));
		assertEquals("again", messages.poll(3, TimeUnit.SECONDS));
		// The first tap only opens the socket and sends setup, with connected[0] true afterwards,
		// and the second tap carries VOLUP.
		await(() -> Boolean.TRUE.equals(SocketConnection.connected[0]));
		tap("Up");
		assertEquals("VOLUP", messages.poll(3, TimeUnit.SECONDS));
		SocketConnection.sockets[0].disconnect();
		await(() -> !SocketConnection.connected[0]);
		// without a setup message the slot is connected once the socket opens
		TestData.runSql("DELETE FROM layoutsettings WHERE field=10;");
		start("4=ws://<controlip>:" + ws.getPort(), "#0=Up|VOLUP");
		tap("Up");
		await(() -> SocketConnection.connected[0]);
		tap("Up");
		assertEquals("VOLUP", messages.poll(3, TimeUnit.SECONDS));
		SocketConnection.sockets[0].disconnect();
		ws.stop(1000);
	}

	@Test
	public void initCommandGoesFirstAndWolWakesTheLayoutsMac() throws Exception {
		DatagramSocket wol = new DatagramSocket(new InetSocketAddress("127.0.0.255", 7));
		wol.setSoTimeout(3000);
		// <initcon> sends field 10's init command before PWON on the same connection.
		Socket dev = startTcp("6=\r", "10=INIT\r", "31=AA:BB:CC:DD:EE:0F", "#0=On|<initcon>PWON", "#1=Wake|<wol>");
		MyAV.localPrefix = "127.0.0.";
		tap("On");
		assertEquals("INIT\rPWON\r", read(dev, "PWON\r"));
		tap("Wake");
		DatagramPacket p = new DatagramPacket(new byte[200], 200);
		wol.receive(p);
		wol.close();
		// The magic packet is 6 bytes of 0xFF followed by field 31's MAC 16 times, 6 + 16 × 6 =
		// 102. Byte 5 ends the header, byte 6 starts the first copy and byte 101 ends the last.
		assertEquals(102, p.getLength());
		assertEquals((byte) 0xff, p.getData()[5]);
		assertEquals((byte) 0xaa, p.getData()[6]);
		assertEquals((byte) 0x0f, p.getData()[101]);
	}

	@Test
	public void templateRulesBuildTheCommand() throws Exception {
		Socket dev = startTcp("2=AVR", "6=\r", "26=0", "28=MUTE!MU", "31=AA:BB:CC:DD:EE:FF", "38=ck", "50=SN9", "51=ctl",
				"#0=Volume|MV<level>5<level>40<level>;", "#1=VOLUP|VOL¬%5,58¬%", "11,1=55", "#2=VOLDOWN|VOL¬%5,10¬%", "11,2=55",
				"#3=Both|PW,@MUTE", "#4=Raw|RAW:%b64l%ab%/b64l%", "#5=Ids|<msgid>:<devicemac>:<devicemacm>:<controlurl>:<serialnumber>:<cookie>:<macm>",
				"#6=Zone|Z2<level>5<level>40<level>;", "s0,0=MV", "s0,7=MAIN?Volume", "s1,0=Z2", "s1,7=Z2?Zone", "s1,13=20", "#7=Step|ST¬%5,58¬%");
		// <devicemac> is the hardware address of the interface holding MyAV.localIp, written as
		// colon-separated upper-case hex.
		byte[] hw = NetworkInterface.getByInetAddress(InetAddress.getByName(MyAV.localIp)).getHardwareAddress();
		String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
		tap("Volume");
		// 45 and 25 match 40 and status item 1's field 13 of 20, each raised by the step of 5.
		assertEquals("MV45;\r", read(dev, "\r"));
		tap("Zone");
		assertEquals("Z225;\r", read(dev, "\r"));
		tap("VOLUP");
		// 55 plus 5 is held at 58. VOLDOWN then steps 5 down from that 58 to 53, and the 53 is
		// written to VOLUP's field 11.
		assertEquals("VOL58\r", read(dev, "\r"));
		tap("VOLDOWN");
		assertEquals("VOL53\r", read(dev, "\r"));
		assertEquals("53", MyAV.buttons[0][11][1]);
		tap("Step"); // no stored level: 50
		assertEquals("ST50\r", read(dev, "\r"));
		tap("Both");
		// "PW,@MUTE" sends PW and then MUTE, which field 28 "MUTE!MU" turns into MU. read waits
		// for both, 6 chars in all.
		assertEquals(6, read(dev, "PW\r", "MU\r").length());
		// The read below expects a single copy, from the tap made at commandMode 0.
		MyAV.commandMode = 999;
		tap("Raw");
		MyAV.commandMode = 0;
		tap("Raw");
		assertEquals("\0\4YWI=", read(dev, "="));
		MyAV.messageId = 7;
		tap("Ids");
		// <msgid> is 7 here and 8 at the next send. The control URL, serial number and cookie come
		// from fields 51, 50 and 38, and <macm> is field 31 without colons.
		assertEquals("7:" + mac + ":" + mac.replace(":", "") + ":ctl:SN9:ck:AABBCCDDEEFF\r", read(dev, "\r"));
		tap("Ids");
		assertTrue(read(dev, "\r").startsWith("8:"));
	}
}
