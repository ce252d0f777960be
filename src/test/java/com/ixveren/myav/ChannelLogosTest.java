package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixveren.myav_wear_trial.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Screen 360x640 px: logos are 61 px high and (int) (61 * 4 / 3) = 81 px wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ChannelLogosTest {

	HttpServer server;
	Map<String, byte[]> files = new HashMap<String, byte[]>();
	List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * firstRequest opens when any request arrives. Once answer is counted down, every held or
	 * later reply goes out at once.
	 */
	CountDownLatch firstRequest = new CountDownLatch(1);
	CountDownLatch answer = new CountDownLatch(1);
	ResizeChanService service;

	@After
	public void stopServer() {
		// The latch is released here as well, so a failing test does not leave a handler thread
		// waiting.
		answer.countDown();
		if (server != null) server.stop(0);
	}

	/** A w x h picture of colour a, with colour b from column (or row, if rows) edge on. */
	static byte[] png(int w, int h, int a, int b, int edge, boolean rows) {
		// Example: png(40, 30, RED, BLUE, 20, false) is red in columns 0 to 19 and blue from
		// column 20 on; with edge 0 the whole picture is b.
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) picture.setPixel(x, y, (rows ? y : x) < edge ? a : b);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Serves files on 127.0.0.1:80, where the hosts file puts the logo server; the first request
	 * is held until the test answers it.
	 */
	int serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().getPath());
				firstRequest.countDown();
				try {
					// Waits up to 5 s. After answer is counted down, this returns at once for
					// every request.
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				byte[] body = files.get(exchange.getRequestURI().getPath());
				// A missing path answers 404 with the 3-byte body "404"; in the second test that
				// leaves Gone unscaled.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? 3 : body.length);
				exchange.getResponseBody().write(body == null ? "404".getBytes() : body);
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Starts MyAV on a layout at 127.0.0.1 and picks "Channel logos"; the host runs the service. */
	void startLogos(String sql) {
		// The static flags are cleared first because waitForService polls isListening and the
		// tests assert on logosUpdated.
		SharedState.isListening = false;
		MyAV.logosUpdated = 0;
		Application app = RuntimeEnvironment.getApplication();
		// With COUNTRYCODE GB the first test expects the country_gb icon on the notification.
		app.getSharedPreferences("UserInfo", 0).edit().putString("COUNTRYCODE", "GB").commit();
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'SKY'),(0,1,'Sky box'),(0,3,'127.0.0.1');\n" + sql);
		MyAV activity = Robolectric.buildActivity(MyAV.class).setup().get();
		// Services started during setup are cleared, so getNextStartedService returns the one that
		// menu item 3 starts.
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(3);
		// Robolectric does not run a started service by itself, so it is built from that intent
		// here and its start command is run.
		service = Robolectric.buildService(ResizeChanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0).get();
	}

	void waitForService() throws Exception {
		answer.countDown();
		// Polls every 20 ms for at most 250 rounds, about 5 s, and returns sooner once isListening
		// drops.
		for (int i = 0; i < 250 && SharedState.isListening; i++) Thread.sleep(20);
	}

	static String rows() {
		// Reads the user_channels database directly and writes each row as "name|scaled|logo;".
		Cursor c = new ChannelDatabaseHelper(RuntimeEnvironment.getApplication(), "user_channels", null, 1).getReadableDatabase()
				.rawQuery("SELECT name,scaled,logo FROM channels ORDER BY _id", null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) out.append(c.getString(0)).append("|").append(c.getString(1)).append("|").append(c.getString(2)).append(";");
		c.close();
		return out.toString();
	}

	static Bitmap logo(String name) {
		Bitmap logo = BitmapFactory.decodeFile(MyAV.resourcePath + "channellogos/applogos/" + name + ".png");
		// Every app logo must come out at this size whatever shape its source had.
		assertEquals(81, logo.getWidth());
		assertEquals(61, logo.getHeight());
		return logo;
	}

	static int resizePref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).getInt("RESIZECHANLOGOS", 99);
	}

	@Test
	public void channelLogosFromMenuDownloadsScalesAndRecords() throws Exception {
		int port = serve();
		files.put("/logo/0a1b2c3d.png", png(40, 30, Color.RED, Color.BLUE, 20, false));
		files.put("/itv.png", png(64, 48, Color.GREEN, Color.GREEN, 0, false));
		files.put("/app/chan/bbctwo.png", png(80, 60, Color.RED, Color.RED, 0, false));
		// BBC One's url has <controlip> and <mac--box-1>. These become the layout address and
		// box-1's mac, giving /logo/0a1b2c3d.png. BBC Two's plain name "bbctwo" is fetched as
		// /app/chan/bbctwo.png.
		startLogos("-- database: products_found\nINSERT INTO productsfound (uuid,mac) VALUES ('box-1','0a1b2c3d');\n"
				+ "-- database: user_channels\nINSERT INTO channels VALUES (1,'BBC One','http://<controlip>:" + port + "/logo/<mac--box-1>.png','TV','0'),"
				+ "(2,'ITV','http://127.0.0.1:" + port + "/itv.png','TV','0'),(3,'BBC Two','bbctwo','TV','0');");

		assertTrue(firstRequest.await(5, TimeUnit.SECONDS));
		Notification progress = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.country_gb, progress.getSmallIcon().getResId());
		// The server still holds its first reply, so the notification is still on BBC One when
		// read.
		assertEquals("Downloading BBC One channel logo", progress.extras.getString(Notification.EXTRA_TITLE));
		waitForService();

		// Requests come one at a time in _id order, the held first one included.
		assertEquals(Arrays.asList("/logo/0a1b2c3d.png", "/itv.png", "/app/chan/bbctwo.png"), requests);
		// Downloaded urls are recorded as applogos/ plus the lower-case name without spaces. BBC
		// Two keeps "bbctwo", and its file is written to channellogos/bbctwo.png.
		assertEquals("BBC One|1|applogos/bbcone;ITV|1|applogos/itv;BBC Two|1|bbctwo;", rows());
		assertEquals(81, BitmapFactory.decodeFile(MyAV.resourcePath + "channellogos/bbctwo.png").getWidth());
		assertEquals(Color.GREEN, logo("itv").getPixel(40, 30));
		logo("bbcone");
		// After a run with no failures RESIZECHANLOGOS is 0; the failure test expects 1.
		assertEquals(0, resizePref());
		assertEquals(1, MyAV.logosUpdated);
	}

	@Test
	public void failedLogosStayUnscaledAndAppLogosArePaddedToShape() throws Exception {
		// Invalid bytes must fail to decode, so the text file counts as a failed logo.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		int port = serve();
		files.put("/text.png", "not a picture".getBytes());
		// a square logo with a red left quarter, and a 4:1 one with a blue top quarter
		files.put("/narrow.png", png(40, 40, Color.RED, Color.GREEN, 10, false));
		files.put("/wide.png", png(80, 20, Color.BLUE, Color.YELLOW, 5, true));
		String url = "','http://127.0.0.1:" + port;
		// Refused uses port 1, where nothing listens; Gone has no file, so it gets a 404; Text is
		// not a picture. All three keep scaled 0 and their original url.
		startLogos("-- database: user_channels\nINSERT INTO channels VALUES (0,'Refused','http://127.0.0.1:1/r.png','TV','0'),(1,'Gone" + url + "/gone.png','TV','0'),(2,'Text" + url + "/text.png','TV','0'),"
				+ "(3,'Narrow" + url + "/narrow.png','TV','0'),(4,'Wide" + url + "/wide.png','TV','0');");
		waitForService();

		assertEquals("Refused|0|http://127.0.0.1:1/r.png;Gone|0|http://127.0.0.1:" + port + "/gone.png;Text|0|http://127.0.0.1:" + port + "/text.png;"
				+ "Narrow|1|applogos/narrow;Wide|1|applogos/wide;", rows());
		// scaled to 61x61 and centred: 10 px each side; 81x20 and centred: 20 px above and below
		Bitmap narrow = logo("narrow");
		// The 10-px red quarter of 40 scales to about 15 px of 61 and starts after the 10-px
		// margin, so it covers x 10 to about 25.
		assertEquals(Color.RED, narrow.getPixel(22, 30));
		assertEquals(Color.GREEN, narrow.getPixel(30, 30));
		Bitmap wide = logo("wide");
		// Scaling 80x20 to 81 wide gives a height of about 20, with 20 px above. The 5 blue rows
		// therefore land at about y 20 to 25, and y 30 is yellow.
		assertEquals(Color.BLUE, wide.getPixel(40, 22));
		assertEquals(Color.YELLOW, wide.getPixel(40, 30));
		// With failures the preference is 1 and logosUpdated stays 0.
		assertEquals(1, resizePref());
		assertEquals(0, MyAV.logosUpdated);
	}
}
