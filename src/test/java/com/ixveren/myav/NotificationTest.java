/*
 * Drives MyAV's notification actions end to end under Robolectric. Each test seeds the settings
 * database through TestData, starts the activity, accepts the app's TCP connections on local
 * server sockets, then fires notification actions by title. The helpers are used in order: reset
 * clears the activity's static state, device waits until the app has stored its socket for a
 * layout, fire sends an action and drains the main looper, and await polls the accepted socket
 * until the expected bytes arrive. Wake-on-LAN and IR output are caught by the two shadows, and
 * watch replays started wearReply services so messages to the watch can be checked.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.ConsumerIrManager;
import android.os.Looper;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both shadows are installed for every test in the class, so wake and IR calls in every test land
 * in their lists instead of going out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NotificationTest.Wol.class, NotificationTest.Ir.class })
public class NotificationTest {

	/** Records the wake-on-LAN packets asked for instead of broadcasting them. */
	@Implements(value = MyAV.class, isInAndroidSdk = false)
	public static class Wol extends ShadowActivity {
		/**
		 * Shared across tests and written from whichever thread the app calls from, hence the
		 * copy-on-write list; tests that check it clear it first.
		 */
		static List<String> sent = new CopyOnWriteArrayList<String>();

		/**
		 * Replaces MyAV's static method; each call becomes one entry of "mac port host", so a null
		 * host shows up as the text null.
		 */
		@Implementation
		public static void sendWakeOnLan(String mac, int port, String host) {
			sent.add(mac + " " + port + " " + host);
		}
	}

	/** A phone IR emitter that records what it transmits. */
	@Implements(ConsumerIrManager.class)
	public static class Ir {
		/**
		 * Shared across tests like Wol.sent; each entry is the frequency followed by the pattern
		 * as Arrays.toString prints it.
		 */
		static List<String> sent = new CopyOnWriteArrayList<String>();

		/**
		 * Does nothing, so creating the manager runs none of the framework's constructor code.
		 */
		@Implementation
		protected void __constructor__(Context context) {
		}

		/**
		 * Always reports an emitter, so the app takes its IR branch.
		 */
		@Implementation
		protected boolean hasIrEmitter() {
			return true;
		}

		@Implementation
		protected void transmit(int frequency, int[] pattern) {
			sent.add(frequency + " " + Arrays.toString(pattern));
		}
	}

	/** Clears what earlier tests left in MyAV's statics. */
	static void reset() throws Exception {
		// Closes every socket left by an earlier test before swapping in a fresh array of 40, so
		// the app opens new connections to this test's servers.
		for (int i = 0; i < 40; i++) {
			if (MyAV.sockets[i] != null) MyAV.sockets[i].close();
		}
		MyAV.sockets = new Socket[40];
		MyAV.currentLayout = 0;
		MyAV.currentInput = "";
		MyAV.avrInputs = null;
		MyAV.commandMode = 0;
		// 999 is the value MyAV.avrLayout holds when no layout is an AVR, as the second test
		// asserts.
		MyAV.volumeLayout = 999;
	}

	/** Accepts the app's connection for layout h. */
	static Socket device(ServerSocket server, int h) throws Exception {
		// accept throws after 3 s if the app never connects, instead of hanging the test.
		server.setSoTimeout(3000);
		Socket s = server.accept();
		// The server side can be accepted before the app has stored its end in MyAV.sockets[h];
		// waiting up to 100 x 20 ms keeps a fired action from finding no socket.
		for (int i = 0; i < 100 && MyAV.sockets[h] == null; i++) Thread.sleep(20);
		// The short timeout lets await poll: each empty read throws after 50 ms and the loop tries
		// again.
		s.setSoTimeout(50);
		return s;
	}

	/** Reads what the device got until it holds text (at most about 3 s). */
	static String await(Socket s, StringBuilder got, String text) throws Exception {
		byte[] b = new byte[256];
		// 60 reads of at most 50 ms each bound the wait to about 3 s; got keeps everything read so
		// far, so later calls check the text cumulatively.
		for (int i = 0; i < 60 && got.indexOf(text) < 0; i++) {
			try {
				int n = s.getInputStream().read(b);
				// ISO-8859-1 maps each byte to one char, so control suffixes such as \r and \n
				// come through unchanged.
				if (n > 0) got.append(new String(b, 0, n, "ISO-8859-1"));
			} catch (SocketTimeoutException e) {
			}
		}
		return got.toString();
	}

	/** Taps the app notification's action titled title and lets NoteListener run. */
	static void fire(String title) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first posted notification is searched, and every action whose title matches
		// exactly is sent.
		for (Notification.Action a : shadowOf(nm).getAllNotifications().get(0).actions) {
			if (a.title.equals(title)) a.actionIntent.send();
		}
		// Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
		// to the app's receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the wearReply starts asked for, as the system would; gives what reached the watch. */
	static List<String> watch(int count) throws Exception {
		List<String> paths = new ArrayList<String>();
		// Robolectric records service starts instead of running them; each pass takes the next
		// recorded start and runs wearReply with it, for up to 150 x 20 ms, until count messages
		// are recorded.
		for (int i = 0; i < 150 && Wearable.sentMessages.size() < count; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// startCommand(0, 1) passes no flags and start id 1.
			if (intent != null) Robolectric.buildService(wearReply.class, intent).create().startCommand(0, 1);
			Thread.sleep(20);
		}
		// Returns every recorded message, not just new ones, so callers compare the whole history.
		for (Wearable.SentMessage m : Wearable.sentMessages) paths.add(m.nodeId + " " + m.path);
		return paths;
	}

	@Test
	public void volumeActionsGoToTheAvrAndStepToggles() throws Exception {
		reset();
		ServerSocket avr = new ServerSocket(0);
		// Layout 0 is a TV with a TVVOLUP button; layout 1 is typed AVR (setting 2) with host,
		// this server's port, prefix @ and suffix \r. Button rows are (layout, field, index,
		// value), field 0 the command and field 2 the label, so the VOLUP action must pick the
		// AVR's MVUP, not the TV's button.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Bedroom TV'),(1,1,'Living AVR'),(1,2,'AVR'),(1,3,'127.0.0.1'),(1,4,'" + avr.getLocalPort() + "'),(1,5,'@'),(1,6,'\r');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'TVUP'),(0,2,0,'TVVOLUP'),(1,0,0,'MVUP'),(1,2,0,'VOLUP'),(1,0,1,'MVDOWN'),(1,2,1,'VOLDOWN'),"
				+ "(1,0,2,'MUON${on}$%@MUOFF${off}$'),(1,2,2,'MUTE');\n");
		Robolectric.buildActivity(MyAV.class).setup();
		// The layout typed AVR becomes avrLayout.
		assertEquals(1, MyAV.avrLayout);
		Socket a = device(avr, 1);
		StringBuilder got = new StringBuilder();
		// The mute command holds two alternatives, so three MUTE taps alternate MUON, MUOFF, MUON.
		String[] actions = { "VOLUP", "VOLDOWN", "MUTE", "MUTE", "MUTE" };
		String[] codes = { "MVUP", "MVDOWN", "MUON", "MUOFF", "MUON" };
		String sent = "";
		for (int i = 0; i < actions.length; i++) {
			fire(actions[i]);
			sent += "@" + codes[i] + "\r";
			// Comparing the whole received text with the accumulated prefix-command-suffix history
			// proves each tap sent exactly one command and nothing else.
			assertEquals(sent, await(a, got, sent));
		}
		// After the third tap the toggle rests on its on side, and a toggle time has been
		// recorded.
		assertEquals("on", MyAV.toggleName);
		assertTrue(MyAV.toggleTime > 0);
		avr.close();
	}

	@Test
	public void withoutAnAvrActionsGoToTheCurrentLayoutsTvButtons() throws Exception {
		reset();
		ServerSocket tv = new ServerSocket(0);
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Bedroom TV'),(0,3,'127.0.0.1'),(0,4,'" + tv.getLocalPort() + "'),(0,5,'<'),(0,6,'>');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'VOLPLUS'),(0,2,0,'TVVOLUP'),(0,0,1,'INPUT'),(0,2,1,'TVINPUTTOGGLE');\n");
		Robolectric.buildActivity(MyAV.class).setup();
		// No layout is typed AVR, so avrLayout stays 999 and actions fall to the current layout.
		assertEquals(999, MyAV.avrLayout);
		Socket t = device(tv, 0);
		StringBuilder got = new StringBuilder();
		// VOLUP finds the button labelled TVVOLUP on the TV layout and sends its command framed by
		// < and >.
		fire("VOLUP");
		await(t, got, "<VOLPLUS>");
		fire("INPUTTOGGLE");
		assertEquals("<VOLPLUS><INPUT>", await(t, got, "<INPUT>"));
		tv.close();
	}

	@Test
	public void inputToggleStepsThroughAvrInputsAndTellsTheWatch() throws Exception {
		reset();
		// Cleared so the test sees the activity find the watch node itself.
		MyAV.wearNodeId = null;
		Wearable.sentMessages.clear();
		ServerSocket avr = new ServerSocket(0);
		// Inputs are listed per AVR model, so the Other AVR row must never be offered. SIDVD has a
		// user label and is assigned to the Bedroom TV layout, SITUNER to the AVR's own layout;
		// setting 33 gives each layout the short name sent to the watch.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Living AVR'),(0,2,'AVR'),(0,3,'127.0.0.1'),(0,4,'" + avr.getLocalPort() + "'),(0,5,''),(0,6,'\r'),(0,33,'avr'),"
				+ "(1,1,'Bedroom TV'),(1,33,'tv');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'SIDVD'),(0,2,0,'SIDVD'),(1,0,0,'PWON'),(1,2,0,'PWON');\n"
				+ "INSERT INTO avrinputs (avrmodel,command,defaultlabel,userlabel,assignedto,prodorder) VALUES ('Living AVR','SICD','CD',null,null,0),"
				+ "('Living AVR','SIDVD','DVD','Blu-ray','Bedroom TV',1),('Living AVR','SITUNER','Tuner',null,'Living AVR',2),('Other AVR','SIX','X',null,null,0);\n");
		Robolectric.buildActivity(MyAV.class).setup();
		// The node id is filled in asynchronously, so it is polled for up to about 2 s.
		for (int i = 0; i < 100 && MyAV.wearNodeId == null; i++) Thread.sleep(20);
		assertEquals("watch", MyAV.wearNodeId);
		Socket a = device(avr, 0);
		fire("INPUTTOGGLE");
		// The first toggle from an empty current input lands on SIDVD, and because that input is
		// assigned to the Bedroom TV, the current layout moves to 1.
		assertEquals("SIDVD", MyAV.currentInput);
		assertEquals(1, MyAV.currentLayout);
		assertEquals("SIDVD\r", await(a, new StringBuilder(), "SIDVD\r"));
		// The watch gets the user label Blu-ray rather than the default DVD, followed by the
		// assigned layout's short name tv.
		assertEquals(Arrays.asList("watch ----Blu-ray----tv"), watch(1));

		fire("INPUTTOGGLE");
		assertEquals("SITUNER", MyAV.currentInput);
		assertEquals(0, MyAV.currentLayout);
		// SITUNER has no user label, so its default Tuner is sent, and its assignment moves the
		// layout back to 0.
		assertEquals(Arrays.asList("watch ----Blu-ray----tv", "watch ----Tuner----avr"), watch(2));
		fire("INPUTTOGGLE");
		// Stepping wraps in prodorder: after SITUNER (2) comes SICD (0), then SIDVD (1) again.
		assertEquals("SICD", MyAV.currentInput);
		fire("INPUTTOGGLE");
		assertEquals("SIDVD", MyAV.currentInput);
		avr.close();
	}

	@Test
	public void powerActionsReachEveryLayoutWakeAndIr() throws Exception {
		reset();
		// The shadows' lists are static, so entries from other tests are dropped first.
		Wol.sent.clear();
		Ir.sent.clear();
		ServerSocket avr = new ServerSocket(0);
		ServerSocket tv = new ServerSocket(0);
		String ir = "'x--2--0--0000 006D 0000 0002 0010 0020 0030 0040'";
		// Both layouts connect to local servers, the AVR ending commands with \r and the TV with
		// \n. The products_found rows mix wake addresses, IPs, a power-on device and IR codes, so
		// the power pass has to choose among them.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,1,'Living AVR'),(0,2,'AVR'),(0,3,'127.0.0.1'),(0,4,'" + avr.getLocalPort() + "'),(0,5,''),(0,6,'\r'),"
				+ "(1,1,'Bedroom TV'),(1,3,'127.0.0.1'),(1,4,'" + tv.getLocalPort() + "'),(1,5,''),(1,6,'\n');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'PWON'),(0,2,0,'PWON'),(0,0,1,'PWSTANDBY'),(0,2,1,'PWOFF'),"
				+ "(1,0,0,'CECON'),(1,2,0,'CECTVPWON'),(1,0,1,'CECOFF'),(1,2,1,'CECTVPWOFF'),(1,0,2,'TVOFF'),(1,2,2,'PWOFF');\n"
				+ "-- database: products_found\n"
				+ "INSERT INTO productsfound (uuid,ip,wol,powerondevice,irpoweron) VALUES ('p1',null,'AA:BB:CC:DD:EE:01',null,null),"
				+ "('p2',null,'AA:BB:CC:DD:EE:02','p1',null),('p3','remote.example','AA:BB:CC:DD:EE:03',null,null),('p4',null,null,null," + ir + "),('p5','remote.example',null,null," + ir + ");\n");
		Robolectric.buildActivity(MyAV.class).setup();
		Socket a = device(avr, 0);
		Socket t = device(tv, 1);
		StringBuilder gotA = new StringBuilder();
		StringBuilder gotT = new StringBuilder();
		// Power off sends each layout's button labelled PWOFF; the TV sends its CECTVPWOFF command
		// before it.
		fire("ALLPOWEROFF");
		// Awaited without an assert only so the AVR's bytes have arrived before its history is
		// compared below.
		await(a, gotA, "PWSTANDBY\r");
		assertEquals("CECOFF\nTVOFF\n", await(t, gotT, "CECOFF\nTVOFF\n"));
		fire("ALLPOWERON");
		// Power on adds only PWON and CECON after the earlier off commands.
		assertEquals("PWSTANDBY\rPWON\r", await(a, gotA, "PWON\r"));
		assertEquals("CECOFF\nTVOFF\nCECON\n", await(t, gotT, "CECON\n"));
		// Of the five products only the first one's wake address is sent, with port 7 and no host.
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01 7 null"), Wol.sent);
		// The IR code is transmitted twice, each time with the frequency and pattern the app
		// derived from the stored code string.
		assertEquals(Arrays.asList("38028 [16, 32, 48, 64]", "38028 [16, 32, 48, 64]"), Ir.sent);
		// With IR turned off a further power-on sends no IR but still one more wake packet.
		MyAV.irEnabled = false;
		fire("ALLPOWERON");
		assertEquals(2, Ir.sent.size());
		assertEquals(2, Wol.sent.size());
		avr.close();
		tv.close();
	}
}
