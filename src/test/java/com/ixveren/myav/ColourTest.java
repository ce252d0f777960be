/*
 * Drives MyAV under Robolectric to check per-device button and background colours chosen through
 * the colour picker menu. Each test seeds layouts through TestData.runSql, starts the activity,
 * picks a colour with pick and confirms it with a tagged button. It then reads the tint, the
 * background and the "UserInfo" preferences, whose BUTCOL and BACKCOL strings hold "colour%@device
 * name" entries joined by "----". A fresh activity built on the same database and preferences must
 * show those colours again.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixveren.myav.colorpicker.ColorPickerPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11: button and background colours per device, picked from MyAV's options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColourTest {

	/**
	 * MyAV keeps currentLayout and menuDepth in statics that outlive an activity, so without this
	 * a test would start on the layout or menu level the previous test left.
	 */
	@Before
	public void reset() {
		MyAV.currentLayout = 0;
		MyAV.menuDepth = 0;
	}

	/**
	 * Depth-first search that returns the first view that is an instance of type, the root
	 * included, or null when there is none.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type);
			if (f != null) return f;
		}
		return null;
	}

	static View root(ActivityController<MyAV> c) {
		return c.get().getWindow().getDecorView();
	}

	/**
	 * Opens menu item (0 button, 1 background colour), taps the shade field, then the hue bar at barX. The shade
	 * tap reads the drawn pixel (black under legacy graphics); the bar tap then takes its colour from the shade table.
	 */
	static void pick(ActivityController<MyAV> c, int item, int barX) {
		shadowOf(c.get()).clickMenuItem(item);
		ShadowLooper.idleMainLooper();
		// The picker menu is one level deep, so any other depth means the menu item did not open
		// it.
		assertEquals(1, MyAV.menuDepth);
		View picker = find(root(c), ColorPickerPanel.ColorPickerView.class);
		// The first touch lands in the shade field and the second, at y 50, in the hue bar, so x
		// alone picks the colour: the assertions show 150 gives #FF00E4, 450 gives #00C0FF and 600
		// gives #00FF51.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 296, 241, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, barX, 50, 0));
	}

	static void click(ActivityController<MyAV> c, String tag) {
		root(c).findViewWithTag(tag).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tab(ActivityController<MyAV> c, String name) {
		TestData.findByText(root(c), name).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The label is a view inside its button, so the tint is read from the parent's background
	 * colour filter, which must be a PorterDuffColorFilter or the cast fails.
	 */
	static int tint(ActivityController<MyAV> c, String text) {
		return ((PorterDuffColorFilter) ((View) TestData.findByText(root(c), text).getParent()).getBackground().getColorFilter()).getColor();
	}

	static int background(ActivityController<MyAV> c) {
		return ((ColorDrawable) root(c).findViewById(50001).getBackground()).getColor();
	}

	static SharedPreferences prefs(ActivityController<MyAV> c) {
		// These are the same preferences file and mode the tests preload through
		// RuntimeEnvironment, so values MyAV writes are read back here.
		return c.get().getSharedPreferences("UserInfo", 0);
	}

	@Test
	public void buttonColourForTwoLayoutsShowsAndSurvivesRestart() {
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Living AVR'),(1,1,'Bedroom TV'),(1,48,'#808080');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'PWON'),(0,2,0,'Power'),(1,0,0,'KEY_MUTE'),(1,2,0,'Mute');\n");
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		// Living AVR has no field 48: its page still opens
		assertEquals(Color.WHITE, tint(c, "Power"));
		pick(c, 0, 150);
		assertEquals("#FF00E4", SharedState.pickedColour);
		// the shade tap tinted the preview
		assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), root(c).findViewById(50202).getBackground().getColorFilter());
		// Saving takes the picked colour for the current layout, and AVHOME then closes the menu
		// to depth 0 so the buttons are redrawn with the new tint.
		click(c, "CBUTTONCOLOURHANGE");
		click(c, "AVHOME");
		assertEquals(0, MyAV.menuDepth);
		assertEquals(Color.parseColor("#FF00E4"), tint(c, "Power"));

		tab(c, "Bedroom TV");
		pick(c, 0, 600);
		click(c, "CBUTTONCOLOURHANGE");
		// MENUBACK leaves the menu just as AVHOME does, back to depth 0.
		click(c, "MENUBACK");
		assertEquals(0, MyAV.menuDepth);
		assertEquals(Color.parseColor("#00FF51"), tint(c, "Mute"));
		// Both layouts have entries, with Living AVR first because it was picked first.
		assertEquals("#FF00E4%@Living AVR----#00FF51%@Bedroom TV", prefs(c).getString("BUTCOL", null));

		// The new activity reads BUTCOL again, and the static currentLayout still holds 1 from the
		// Bedroom TV tab, so Mute is shown without a tab change.
		c = Robolectric.buildActivity(MyAV.class).setup();
		assertEquals(Color.parseColor("#00FF51"), tint(c, "Mute"));
		tab(c, "Living AVR");
		assertEquals(Color.parseColor("#FF00E4"), tint(c, "Power"));
	}

	@Test
	public void backgroundColourShowsAndSurvivesRestart() {
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Living AVR'),(0,48,'#808080');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'PWON'),(0,2,0,'Power');\n");
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		pick(c, 1, 450);
		assertEquals(Color.BLACK, ((ColorDrawable) root(c).findViewById(50202).getBackground()).getColor());
		click(c, "CHANGEBACKGROUNDCOLOUR");
		click(c, "AVHOME");
		assertEquals(Color.parseColor("#00C0FF"), background(c));
		// Picking a background leaves the buttons on their field 48 tint.
		assertEquals(Color.parseColor("#808080"), tint(c, "Power"));
		assertEquals("#00C0FF%@Living AVR", prefs(c).getString("BACKCOL", null));

		c = Robolectric.buildActivity(MyAV.class).setup();
		assertEquals(Color.parseColor("#00C0FF"), background(c));
	}

	@Test
	public void pickingAgainReplacesOnlyThatDevicesEntry() {
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Lamp'),(0,48,'#808080'),(1,1,'Fan'),(1,48,'#808080'),(2,1,'Den'),(2,48,'#808080');\n");
		// These entries are preloaded before the activity starts, so startup must apply them:
		// Fan's button colour lands in devices[1][48] and Lamp's background is drawn.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("BUTCOL", "#112233%@Lamp----#445566%@Fan")
				.putString("BACKCOL", "#112233%@Lamp----#445566%@Fan").commit();
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		assertEquals("#445566", MyAV.devices[1][48]);
		assertEquals(Color.parseColor("#112233"), background(c));

		pick(c, 0, 150);
		click(c, "CBUTTONCOLOURHANGE");
		click(c, "AVHOME");
		pick(c, 1, 450);
		click(c, "CHANGEBACKGROUNDCOLOUR");
		click(c, "AVHOME");
		// Only Lamp's entry changes in each string, and Fan's stored colours stay as they were.
		assertEquals("#FF00E4%@Lamp----#445566%@Fan", prefs(c).getString("BUTCOL", null));
		assertEquals("#00C0FF%@Lamp----#445566%@Fan", prefs(c).getString("BACKCOL", null));

		tab(c, "Fan");
		pick(c, 0, 600);
		click(c, "CBUTTONCOLOURHANGE");
		click(c, "AVHOME");
		tab(c, "Den");
		// Den had no entry, so its background is appended after Fan's, and the save alone writes
		// the preference with no AVHOME after it.
		pick(c, 1, 600);
		click(c, "CHANGEBACKGROUNDCOLOUR");
		assertEquals("#FF00E4%@Lamp----#00FF51%@Fan", prefs(c).getString("BUTCOL", null));
		assertEquals("#00C0FF%@Lamp----#445566%@Fan----#00FF51%@Den", prefs(c).getString("BACKCOL", null));
	}

	/** "TV" sits inside "Living TV", saved first: its colours and page are still stored under its own entry. */
	@Test
	public void nameInsideAnotherNameGetsItsOwnEntry() throws Exception {
		String sql = "INSERT INTO layoutsettings VALUES (0,1,'TV'),(0,48,'#808080'),(1,1,'Living TV');\nINSERT INTO layoutbuttons VALUES (0,0,0,'K')";
		// Thirteen buttons at positions 0 to 12 give TV a second page, which view 50114 later
		// opens.
		for (int x = 1; x < 13; x++) sql += ",(0,0," + x + ",'K')";
		TestData.runSql(sql + ";\n");
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("BUTCOL", "#112233%@Living TV----#445566%@TV").putString("BACKCOL", "#112233%@Living TV")
				.putString("PPVIEW", "1%@Living TV----0%@TV").commit();
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		pick(c, 0, 150);
		click(c, "CBUTTONCOLOURHANGE");
		click(c, "AVHOME");
		pick(c, 1, 450);
		click(c, "CHANGEBACKGROUNDCOLOUR");
		click(c, "AVHOME");
		root(c).findViewById(50114).performClick(); // next page
		// The page choice reaches PPVIEW off the main thread, so this polls for up to 100 rounds
		// of 20 ms until TV's entry no longer ends in 0.
		for (int i = 0; i < 100 && prefs(c).getString("PPVIEW", "").endsWith("0%@TV"); i++) Thread.sleep(20);
		// TV's entries are replaced and Living TV's are left intact, even though "TV" also matches
		// inside "Living TV".
		assertEquals("#112233%@Living TV----#FF00E4%@TV", prefs(c).getString("BUTCOL", null));
		assertEquals("#112233%@Living TV----#00C0FF%@TV", prefs(c).getString("BACKCOL", null));
		assertEquals("1%@Living TV----1%@TV", prefs(c).getString("PPVIEW", null));
	}

	/** The ring around a tap in the shade field's white corner is black, as the shade under it is light. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shadeTapRingsALightShadeInBlack() {
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'TV');\n");
		ActivityController<MyAV> c = Robolectric.buildActivity(MyAV.class).setup();
		shadowOf(c.get()).clickMenuItem(0);
		ShadowLooper.idleMainLooper();
		View picker = find(root(c), ColorPickerPanel.ColorPickerView.class);
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 120, 0));
		// NATIVE graphics mode makes the captured bitmap hold real drawn pixels, and x 48 is 28 px
		// right of the tap, on the ring.
		assertEquals(Color.BLACK, ColorPickerPanel.captureView(picker, c.get()).getPixel(48, 120));
	}
}
