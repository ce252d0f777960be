/*
 * Seeds data through TestData.runSql, registers an IrTest.FakeIr with an emitter, then drives MyAV
 * through an ActivityController so each tap reaches whichever activity instance is current. After
 * setup and after each tap it drains the queue of started services with runServices, then lets
 * real time and the main looper clock pass together, so background threads and posted or delayed
 * main-thread work both run. Finally it renders the decor view, and any showing popup, to PNG
 * files.
 */
package com.ixveren.myav;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.IConsumerIrService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for one run of the app: runs the SQL file -Dlaunch.sql against the app's
 * databases, gives the phone an IR emitter that prints what it sends, starts MyAV, taps each view
 * whose text or tag is in -Dlaunch.tap (comma separated; an options menu title picks that item,
 * "@X:Y" taps that point), runs each service the app starts, as Android would, and after
 * -Dlaunch.wait seconds (1) saves the window as the PNG -Dlaunch.png (a popup showing over it,
 * such as the trial dialog, beside it as NAME-popup.png). Lines "-- database: NAME" pick the
 * database (settings first); statements end with ";" at the end of a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {

	@Test
	public void launch() throws Exception {
		String sql = System.getProperty("launch.sql");
		if (sql != null) {
			TestData.runSql(new String(Files.readAllBytes(Paths.get(sql)), "UTF-8"));
		}
		// Static flag, set before MyAV starts so hasIrEmitter reports true from the first query.
		IrTest.FakeIr.emitter = true;
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, new IrTest.FakeIr());
		ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class).setup();
		runServices();
		String taps = System.getProperty("launch.tap", "");
		// An empty property splits into one empty string, which the check below skips.
		for (String text : taps.split(",")) {
			if (text.length() == 0) continue;
			// a tap may recreate the activity: the controller holds the current one
			System.out.println("TAP " + text + (tap(controller.get(), text) ? "" : ": not found"));
			runServices();
			Thread.sleep(500);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the app's clock keeps pace, so delayed work runs
		}
		// Long.getLong falls back to 1 when launch.wait is unset or not a number.
		long wait = Long.getLong("launch.wait", 1); // seconds the app runs on after the last tap
		Thread.sleep(wait * 1000);
		// The real sleep lets other threads finish; the idle then advances the app's clock by the
		// same amount.
		ShadowLooper.idleMainLooper(wait, TimeUnit.SECONDS);
		String png = System.getProperty("launch.png", "myav.png");
		save(controller.get().getWindow().getDecorView(), png);
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			// Puts -popup before a trailing .png or appends -popup.png: "shot.png" and "shot" both
			// give "shot-popup.png".
			save(popup.getContentView().getRootView(), png.replaceFirst("(\\.png)?$", "-popup.png"));
		}
	}

	/**
	 * Taps "@X:Y" at that point of the window, else the view with that text or tag (in the window,
	 * then in a popup over it), else the options menu item with that title.
	 */
	static boolean tap(MyAV activity, String text) {
		View root = activity.getWindow().getDecorView();
		// Digits only, so "@120:300" taps point 120, 300, while "@1.5:2" falls through to the text
		// search.
		if (text.matches("@\\d+:\\d+")) {
			String[] xy = text.substring(1).split(":");
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// A DOWN then an UP at the same point, both at event time 0, are dispatched from
				// the decor view as a finger tap would be.
				root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
			}
			return true;
		}
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup slot is null when no popup shows, and is then skipped.
		for (View in : new View[] { root, popup != null && popup.isShowing() ? popup.getContentView() : null }) {
			View view = in == null ? null : TestData.findByText(in, text);
			// findViewWithTag compares tags with equals, so only a String tag equal to text is
			// found.
			if (view == null && in != null) view = in.findViewWithTag(text);
			if (view != null) return view.performClick();
		}
		// A fresh RoboMenu filled by onCreateOptionsMenu holds the same items the activity would
		// show.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Returns onOptionsItemSelected's result, so an item the activity doesn't handle
			// reports not found.
			if (menu.getItem(i).getTitle().toString().equals(text)) return activity.onOptionsItemSelected(menu.getItem(i));
		}
		return false;
	}

	/** Creates and starts each service the app asked for since the last call. */
	static void runServices() throws Exception {
		Intent intent;
		// getNextStartedService removes each intent it returns, so every call sees only services
		// started since the last one.
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Loads the service class named in the intent's component, then runs onCreate and
			// onStartCommand with flags 0 and start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	static void save(View root, String file) throws Exception {
		// Sized to the laid-out view; zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
