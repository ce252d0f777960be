/*
 * Drives MyAV's trial check under Robolectric against the IabHelper stub. Each test first seeds
 * the stub's static account with recordPurchase or addSkuDetails. It then starts MyAV and takes
 * the latest popup window the shadow application recorded. It flattens that popup's text with
 * text() and checks three things: whether the popup shows, MyAV.trialVersion, and the TRIALVERSION
 * preference. reset() runs before each test so nothing bought or cached carries over.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixveren.myav.billing.BillingManager;
import com.ixveren.myav.trial.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Issue 13: the trial check BillingManager runs at every start and for every MyAV a recreate makes, and buying through the Trial Over dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	@Before
	public void reset() {
		// The stub's owned and offered maps are static, so without this a purchase recorded by one
		// test would make the next test's start paid.
		IabHelper.reset();
		BillingManager.helper = null;
	}

	static PopupWindow start() {
		Robolectric.buildActivity(MyAV.class).setup();
		// Null when MyAV showed no popup, which laterStartWithOneBoughtShowsNoDialogAndSavesOne
		// relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}

	/**
	 * Walks the tree depth-first. Each TextView, buttons included, adds its text and '|'; a
	 * ViewGroup adds its children in order; any other view adds nothing. For example, a group
	 * holding a text 'Trial Over' and a button 'OK' gives 'Trial Over|OK|'.
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		String all = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all += text(((ViewGroup) v).getChildAt(i));
		return all;
	}

	@Test
	public void unpaidStartShowsTrialOverEvenWithSavedVersion() {
		// A saved 0 does not skip the check: the unpaid stub account still leads to Trial Over.
		prefs().edit().putInt("TRIALVERSION", 0).commit();
		PopupWindow popup = start();
		assertTrue(popup.isShowing());
		String shown = text(popup.getContentView());
		assertTrue(shown, shown.startsWith("Trial Over|") && shown.contains("ID=" + MyAV.pairingDeviceId + "|Go to Google Play Store|"));
	}

	@Test
	public void buyingProThroughTheDialogDismissesItAndSavesZero() {
		IabHelper.addSkuDetails("pro", "$4.99", "Pro", "Every device");
		IabHelper.addSkuDetails("one", "$0.99", "One", "Samsung only");
		PopupWindow popup = start();
		String shown = text(popup.getContentView());
		assertTrue(shown, shown.contains("|Every device\nPrice=$4.99|Samsung only\nPrice=$0.99|"));
		// Recorded only once the dialog is up, so the start itself was unpaid; the stub's purchase
		// flow succeeds only for an owned SKU, so this click's purchase now succeeds.
		IabHelper.recordPurchase("pro");
		popup.getContentView().findViewWithTag(0).performClick();
		assertFalse(popup.isShowing());
		assertEquals(0, MyAV.trialVersion);
		// 999 as the default tells a missing key apart from a saved 0.
		assertEquals(0, prefs().getInt("TRIALVERSION", 999));
	}

	@Test
	public void recreatedMyAVChecksAgain() {
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'TV'),(1,1,'AVR');\n");
		ActivityController<MyAV> app = Robolectric.buildActivity(MyAV.class).setup();
		PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TestData.findByText(app.get().getWindow().getDecorView(), "AVR").performClick();
		// Runs work posted to the main looper, such as the stub's setup and inventory callbacks
		// for the new MyAV.
		ShadowLooper.idleMainLooper();
		PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(again != first && again.isShowing());
		IabHelper.recordPurchase("pro");
		app.recreate();
		ShadowLooper.idleMainLooper();
		// Now paid, the recreated MyAV shows no popup, so the latest popup is still the earlier
		// one.
		assertSame(again, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals(0, MyAV.trialVersion);
	}

	@Test
	public void laterStartWithOneBoughtShowsNoDialogAndSavesOne() {
		IabHelper.recordPurchase("one");
		assertNull(start());
		assertEquals(1, MyAV.trialVersion);
		assertEquals(1, prefs().getInt("TRIALVERSION", 999));
	}

	@Test
	public void failedPurchaseLeavesTheDialogUp() {
		IabHelper.addSkuDetails("one", "$0.99", "One", "Samsung only");
		PopupWindow popup = start();
		// Nothing is owned, so the stub's purchase fails with response 1; the dialog stays up and
		// nothing is saved.
		popup.getContentView().findViewWithTag(0).performClick();
		assertTrue(popup.isShowing());
		assertEquals(999, MyAV.trialVersion);
		assertFalse(prefs().contains("TRIALVERSION"));
	}
}
