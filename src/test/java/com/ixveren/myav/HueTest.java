package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixveren.myav.colorpicker.ColorPickerPanel;
import com.ixveren.myav.storage.TableCopier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/** Hue lights through the panel MyAV builds for a Hue bridge layout (1080x1920 px, screen scale 0.6: paged, 4 columns a page). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HueTest {

	HttpServer server;
	/**
	 * The bridge's whole light list, served as JSON on each GET.
	 */
	final JSONObject lights = new JSONObject();
	/**
	 * A Vector, as the server thread adds to it while the test thread reads it.
	 */
	final List<String> puts = new Vector<String>();
	ActivityController<MyAV> app;

	/** The bridge: GET /api/hueuser/lights/ lists five lights (1 a colour one), a PUT to .../lights/N/state is kept as "N body". */
	@Before
	public void bridge() throws Exception {
		for (int n = 1; n <= 5; n++) {
			// Light n has brightness n × 40, giving 40, 80, 120, 160 and 200, and only light 1 has
			// a colour type.
			lights.put("" + n, new JSONObject().put("type", n == 1 ? "Extended color light" : "Dimmable light").put("name", "Lamp " + n).put("uniqueid", "00:17:88:0" + n)
					.put("state", new JSONObject("{on:false,bri:" + (n * 40) + ",hue:8000,sat:200,ct:300,xy:[0.3,0.3],reachable:true}")));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/hueuser/lights/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] reply = lights.toString().getBytes("UTF-8");
				if (ex.getRequestMethod().equals("PUT")) {
					// "/api/hueuser/lights/3/state" splits on "/" into "", api, hueuser, lights,
					// 3, state, so index 4 is the light number. The "\A" delimiter reads the whole
					// body.
					puts.add(ex.getRequestURI().getPath().split("/")[4] + " " + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
					reply = "[{\"success\":{}}]".getBytes("UTF-8");
				}
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
		// layout 0 the bridge with user hueuser, 1 a bridge not yet paired, 2 a TV
		String sql = "INSERT INTO layoutsettings VALUES (0,1,'Hue'),(0,2,'HUE'),(0,3,'127.0.0.1:" + server.getAddress().getPort() + "'),(0,4,'HTTP'),(0,5,''),(0,6,''),(0,38,'hueuser'),"
				+ "(1,1,'New bridge'),(1,2,'HUE'),(1,3,'127.0.0.1:1'),(2,1,'TV'),(2,3,'127.0.0.1'),(2,4,'HTTP');\n"
				+ "INSERT INTO layoutbuttons VALUES (2,0,0,'PWON'),(2,2,0,'Power'),(0,5,2,'300'),(0,4,4,'65535'),(0,10,0,'Content-Type,@application/json')";
		// Button x gets its name as field 2 and a URL template as field 0, with <lightnum> and
		// <authcookie> filled per light, and "----" separating the JSON body. Only button 0 keeps
		// the Content-Type header.
		String[] names = { "LIGHTON", "LIGHTOFF", "+LIGHTBRI", "+LIGHTBRIDOWN", "+LIGHTHSV" };
		// The brightness body carries a step of 40 within 1 to 254, so 40 - 40 is held at 1 and
		// 200 + 40 at 254.
		String[] bodies = { "\"on\":true", "\"on\":false", "\"bri\":\u00ac%40,1,254\u00ac%", "\"bri\":\u00ac%40,1,254\u00ac%", "\"hue\":<hue>,\"sat\":<sat>" };
		for (int x = 0; x < 5; x++) {
			sql += ",(0,2," + x + ",'" + names[x] + "'),(0,0," + x + ",'<controlip>/api/<authcookie>/lights/<lightnum>/state<put>----{" + bodies[x] + "}')"
					+ (x > 0 ? ",(0,10," + x + ",'NOHEADERS')" : "");
		}
		TestData.runSql(sql + ";\n");
		// Clearing these statics makes start run a fresh sync against this bridge.
		SharedState.deviceList = null;
		SharedState.lastSeen = 0;
		TableCopier.busy = false;
		MyAV.currentLayout = 0;
		MyAV.menuDepth = 0;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	MyAV start() {
		app = Robolectric.buildActivity(MyAV.class).setup();
		return app.get();
	}

	void state(int n, String key, Object value) throws Exception {
		lights.getJSONObject("" + n).getJSONObject("state").put(key, value);
	}

	List<String> light(int n) {
		// Rows follow the bridge's order, so when a light number is missing, index n-1 is no
		// longer light n.
		return SharedState.deviceList.get(n - 1);
	}

	/** Column n (from 1) of the panel, over its pages: up, level, down, bulb, gap, colour, gap, settings. */
	ViewGroup column(int n) {
		// Walks the pages subtracting each page's column count. With 4 columns on page 0, n 5
		// becomes column 1 of page 1, and n past the last page gives null.
		ViewListPagerAdapter pages = (ViewListPagerAdapter) ((ViewPager) app.get().findViewById(50109)).getAdapter();
		for (int p = 0; p < pages.getCount(); p++) {
			ViewGroup page = (ViewGroup) pages.getView(p);
			if (n <= page.getChildCount()) return (ViewGroup) page.getChildAt(n - 1);
			n -= page.getChildCount();
		}
		return null;
	}

	String level(int n) {
		return ((TextView) ((ViewGroup) column(n).getChildAt(1)).getChildAt(0)).getText().toString();
	}

	String text(int id) {
		return ((TextView) app.get().findViewById(id)).getText().toString();
	}

	void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	void hold(View v, long ms) {
		touch(v, MotionEvent.ACTION_DOWN, 20, 20);
		// Advancing the looper clock by ms lets the repeated step callbacks run while the view is
		// held.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		touch(v, MotionEvent.ACTION_UP, 20, 20);
	}

	void awaitPut(String expected) throws Exception {
		for (int w = 0; w < 250 && !puts.contains(expected); w++) Thread.sleep(20);
		assertTrue("no PUT " + expected + " in " + puts, puts.contains(expected));
	}

	View popup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Opens column n's light settings, clicks the choices (BAR: the shortcut-bar box) and closes them. */
	MyAV settings(int n, String... choices) {
		column(n).getChildAt(7).performClick();
		for (String choice : choices) {
			(choice.equals("BAR") ? TestData.findByText(popup(), "Add to shortcut bar") : popup().findViewWithTag(choice)).performClick();
		}
		popup().findViewWithTag("AVHOME").performClick();
		ShadowLooper.idleMainLooper();
		return app.get();
	}

	int bulbColour(View bulb) {
		return ((PorterDuffColorFilter) bulb.getBackground().getColorFilter()).getColor();
	}

	int barLights(MyAV a) {
		ViewGroup bar = (ViewGroup) a.findViewById(50004);
		// On a Hue layout the bar's lights sit in its first child, elsewhere they are the bar's
		// own children.
		return "HUE".equals(MyAV.devices[MyAV.currentLayout][2]) ? ((ViewGroup) bar.getChildAt(0)).getChildCount() : bar.getChildCount();
	}

	@Test
	public void syncMakesLightRowsOrShowsPairingWithoutUser() {
		MyAV a = start();
		assertEquals(5, SharedState.deviceList.size());
		// Asserted row fields by index: 0 uniqueid, 1 HUE, 3 COLOUR or the bridge's type, 4 name,
		// 5 range, 6 brightness, 7 on, 8 to 11 hue, sat, ct and xy, 12 reachable, 15 on the bar,
		// 16 light number. 17 holds the on command, and 22 and 23 hold the colour command and
		// field 4's 65535.
		assertEquals("[00:17:88:01, HUE, 0, COLOUR, Lamp 1, 0-254, 40, false, 8000, 200, 300, [0.3,0.3], true, 0, 0, true, 1]", light(1).subList(0, 17).toString());
		assertEquals("<controlip>/api/hueuser/lights/1/state<put>----{\"on\":true}", light(1).get(17));
		assertEquals("[<controlip>/api/hueuser/lights/1/state<put>----{\"hue\":<hue>,\"sat\":<sat>}, 65535]", light(1).subList(22, 24).toString());
		// A dimmable light has no colour state, so fields 8 to 11 are null, and only light 1 is on
		// the bar.
		assertEquals("[00:17:88:03, HUE, 0, Dimmable light, Lamp 3, 0-254, 120, false, null, null, null, null, true, 0, 0, false, 3]", light(3).subList(0, 17).toString());
		assertEquals(1, barLights(a)); // the first light found

		TestData.findByText(a.getWindow().getDecorView(), "New bridge").performClick();
		ShadowLooper.idleMainLooper();
		// Layout 1 has no field 38 user, so it shows the pairing message instead of a pager.
		assertNotNull(TestData.findByText(app.get().findViewById(50010), "MyAV needs to register with your New bridge to connect.\n "));
		assertNull(app.get().findViewById(50109));
	}

	@Test
	public void panelPagesOneColumnPerLight() {
		MyAV a = start();
		ViewPager pager = (ViewPager) a.findViewById(50109);
		// Five lights at 4 columns a page make 2 pages, holding 4 columns and 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(5, ((ViewGroup) column(5).getParent()).getChildCount() + ((ViewGroup) column(1).getParent()).getChildCount());
		assertEquals("1-2", text(50112));
		// The previous arrow is dimmed to 0.2 on the first page, and the next arrow on the last.
		assertEquals(0.2f, a.findViewById(50113).getAlpha(), 0.01);
		String tags = "";
		for (int k : new int[] { 0, 2, 3, 5, 7 }) tags += column(1).getChildAt(k).getTag() + " ";
		assertEquals("UP DOWN ONOFF CLICKCOLOURPICKER CLICKLIGHTSETTINGS ", tags);
		// Light 2 is dimmable, so its colour slot is tagged NO instead of CLICKCOLOURPICKER.
		assertEquals("NO", column(2).getChildAt(5).getTag());
		assertEquals("120", level(3));

		a.findViewById(50114).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2-2", text(50112));
		assertEquals(0.2f, a.findViewById(50114).getAlpha(), 0.01);
		assertEquals(1f, a.findViewById(50113).getAlpha(), 0.01);
		a.findViewById(50113).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1-2", text(50112));
	}

	@Test
	public void bulbTapTurnsLightOnAndOff() throws Exception {
		start();
		View bulb = column(1).getChildAt(3);
		bulb.performClick();
		awaitPut("1 {\"on\":true}");
		assertEquals("true", light(1).get(7));
		// A bulb that is on is shown at alpha 0.3, one that is off at 1.
		assertEquals(0.3f, bulb.getAlpha(), 0.01);
		bulb.performClick();
		awaitPut("1 {\"on\":false}");
		assertEquals("false", light(1).get(7));
		assertEquals(1f, bulb.getAlpha(), 0.01);
	}

	@Test
	public void holdingUpOrTheBulbStepsTheLevel() throws Exception {
		start();
		// Light 1 starts off at 40. Holding up turns it on and steps it by 40 to 160 within 650
		// ms.
		hold(column(1).getChildAt(0), 650);
		awaitPut("1 {\"on\":true}");
		awaitPut("1 {\"bri\":160}");
		assertEquals("160", level(1));
		assertEquals("true", light(1).get(7));

		// Holding light 2's bulb, starting at 80, also turns the light on and steps the level,
		// here to 120.
		hold(column(2).getChildAt(3), 1000);
		awaitPut("2 {\"on\":true}");
		awaitPut("2 {\"bri\":120}");
		assertEquals(light(2).get(6), level(2));
		assertTrue(Integer.parseInt(level(2)) > 80);
		assertEquals("true", light(2).get(7));
	}

	@Test
	public void unsetLevelStepsFromTheDefault() throws Exception {
		start();
		// With the level cleared, the first step gives 50, both from up and from the bulb.
		light(1).set(6, null);
		light(2).set(6, null);
		hold(column(1).getChildAt(0), 300);
		awaitPut("1 {\"bri\":50}");
		hold(column(2).getChildAt(3), 1000);
		awaitPut("2 {\"bri\":50}");
	}

	@Test
	public void levelStaysWithinLowAndHigh() throws Exception {
		start();
		// Light 5 at 200 steps past 254 and is held there. Light 1 at 40 steps down to 0 and is
		// held at 1. Light 4 at 160, held on its bulb, reaches 254.
		hold(column(5).getChildAt(0), 650);
		awaitPut("5 {\"bri\":254}");
		assertEquals("254", level(5));
		hold(column(1).getChildAt(2), 300);
		awaitPut("1 {\"bri\":1}");
		assertEquals("1", level(1));
		hold(column(4).getChildAt(3), 1300);
		awaitPut("4 {\"bri\":254}");
		assertEquals("254", level(4));
	}

	/** The shade comes from the drawn pixels (native graphics), here of a 180 px picker: under 256 px, steps of less than one. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shadeTapSendsHueAndSaturation() throws Exception {
		MyAV a = start();
		column(1).getChildAt(5).performClick();
		ShadowLooper.idleMainLooper();
		View picker = ((ViewGroup) ((ViewGroup) popup()).getChildAt(0)).getChildAt(1);
		assertTrue(picker instanceof ColorPickerPanel.ColorPickerView);
		touch(picker, MotionEvent.ACTION_DOWN, 100, 60);
		int pixel = ColorPickerPanel.captureView(picker, a).getPixel(100, 60);
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(pixel), Color.green(pixel), Color.blue(pixel), hsv);
		assertTrue(hsv[0] + " " + hsv[1], hsv[0] > 0 && hsv[1] > 0);
		// The expected hue scales degrees to 0..65535 and the saturation 0..1 to 0..255, each cut
		// to an int.
		String hue = "" + (int) (65535f * (hsv[0] / 360f)), sat = "" + (int) (hsv[1] * 255);
		awaitPut("1 {\"hue\":" + hue + ",\"sat\":" + sat + "}");
		assertEquals("[" + hue + ", " + sat + "]", light(1).subList(8, 10).toString());
	}

	@Test
	public void storedHueIsScaledBackToDegreesForTheBulb() throws Exception {
		state(1, "on", true);
		state(1, "hue", 21845); // a third of 65535: 120 degrees
		MyAV a = start();
		View bulb = column(1).getChildAt(3);
		assertEquals(Color.GREEN, bulbColour(bulb));
		// The bar bulb 70101 in bar 50004 shows the same colour, and after two taps (off, then on)
		// the panel bulb is still green.
		assertEquals(Color.GREEN, bulbColour(a.findViewById(50004).findViewById(70101)));
		bulb.performClick();
		bulb.performClick();
		awaitPut("1 {\"on\":true}");
		assertEquals(Color.GREEN, bulbColour(bulb));
	}

	@Test
	public void settingsAreSavedLoadedBackAndKeptBySync() throws Exception {
		start();
		lights.getJSONObject("5").put("name", "Porch");
		state(5, "on", true);
		state(5, "bri", 10);
		state(1, "hue", 999);
		// These bridge changes come after start, so only a sync after the settings are closed can
		// pick them up.
		MyAV a = settings(5, "GROUP-2", "PROFILE-2", "BAR");
		Cursor c = new ChannelDatabaseHelper(RuntimeEnvironment.getApplication(), "settings", null, 1).getReadableDatabase()
				.rawQuery("SELECT name,profilenumber,lightgroup,favbar FROM lightingsettings WHERE uuid=?", new String[] { "00:17:88:05" });
		assertTrue(c.moveToFirst());
		// The saved name is Lamp 5, the name at start, not the bridge's new Porch.
		assertEquals("Lamp 5 2 2 true", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		c.close();
		// loaded back, then synced: level, on and colour new, name and settings kept
		assertEquals("[Lamp 5, 0-254, 10, true]", light(5).subList(4, 8).toString());
		assertEquals("[2, 2, true]", light(5).subList(13, 16).toString());
		assertEquals("999", light(1).get(8));
		// fixed to the TV layout (profile 2): gone from the Hue panel and bar, in the TV's bar with light 1 (profile 0)
		assertNotNull(column(4));
		assertNull(column(5));
		assertEquals(1, barLights(a));
		TestData.findByText(a.getWindow().getDecorView(), "TV").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, barLights(app.get()));
	}

	@Test
	public void groupSharesOnOffWithinItsProfile() throws Exception {
		start();
		settings(1, "GROUP-1");
		settings(2, "GROUP-1");
		settings(3, "GROUP-1", "PROFILE-2");
		// Lights 1 and 2 share group 1 in profile 0, so tapping light 2's bulb turns light 1 on
		// too. Light 3 is in group 1 but profile 2, so it stays off.
		column(2).getChildAt(3).performClick();
		awaitPut("1 {\"on\":true}");
		awaitPut("2 {\"on\":true}");
		assertEquals("[true, true, false]", "[" + light(1).get(7) + ", " + light(2).get(7) + ", " + light(3).get(7) + "]");
		// After a further 300 ms there is still no third PUT, so light 3 was sent nothing.
		Thread.sleep(300);
		assertEquals(2, puts.size());
	}

	@Test
	public void syncSkipsAMissingNumberAndTakesALightWithoutLevel() throws Exception {
		lights.remove("2"); // deleted
		lights.getJSONObject("4").getJSONObject("state").remove("bri"); // an on/off plug
		start();
		// The missing light 2 is skipped, leaving 4 rows. Row 3 is bridge light 4, whose absent
		// brightness reads as 0, and row 4 keeps number 5.
		assertEquals(4, SharedState.deviceList.size());
		assertEquals("[Lamp 4, 0-254, 0, false]", light(3).subList(4, 8).toString());
		assertEquals("5", light(4).get(16));
	}

	/** Saved lights, after one of layout 0: of layout 1, a bridge not paired with on, off and brighter only, and of the TV, with no light commands (no column). */
	@Test
	public void lightsOfProfilesLackingCookieOrCommandsKeepTheirColumns() throws Exception {
		// Layout 1's on, off and brighter commands use <authcookie>. Of the three saved lights,
		// all on the bar, only 00:17:88:01 matches a bridge light.
		TestData.runSql("INSERT INTO layoutbuttons VALUES (1,2,0,'LIGHTON'),(1,0,0,'a<authcookie>'),(1,2,1,'LIGHTOFF'),(1,0,1,'b<authcookie>'),(1,2,2,'+LIGHTBRI'),(1,0,2,'c<authcookie>'),(1,5,2,'300');\n"
				+ "INSERT INTO lightingsettings (_id,uuid,tn,type,bri,onoff,hue,sat,profilenumber,lightgroup,favbar,lightnum) VALUES "
				+ "(0,'00:17:88:01','0','COLOUR','40','false','8000','200','0','0','true','1'),(1,'x','1','COLOUR','100','true','8000','200','0','0','true','1'),"
				+ "(2,'y','2','Dimmable light','100','true',null,null,'0','0','true','1');\n");
		MyAV a = start();
		// The Hue layout's bar shows two of the saved lights.
		assertEquals(2, barLights(a));
		assertEquals("UP", column(2).getChildAt(0).getTag());
		// Six columns: the five synced lights and one for layout 1's saved light.
		assertNotNull(column(6));
		assertNull(column(7));
	}
}
