/*
 * Runs MyAV under Robolectric on layouts seeded through TestData.runSql and checks what each IR
 * route puts out when a button is tapped or long-pressed. The routes are the phone emitter,
 * through a consumer_ir binder whose calls are recorded; UDP and TCP devices, as loopback sockets
 * the test binds; a Broadlink device, through the BLNetwork class; and a vendor irda service
 * reached by reflection. Sends and learning happen off the test thread, so tests poll with short
 * sleeps and idle the main looper until a result or status shows. The app keeps its state in
 * static fields, so reset puts them back before every test.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.IConsumerIrService;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixveren.myav.net.BroadlinkRemote;
import com.ixveren.myav.net.DeviceUdpClient;
import com.ixveren.myav.net.GeeklinkUdpSender;

import cn.com.broadlink.blnetwork.BLNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IrTest {
	/**
	 * Used in the layout rows under key 31 and as the key under which BLNetwork keeps the added
	 * device and records sends; the Orvibo packets carry it as its six raw bytes, b4430daabbcc.
	 */
	static final String MAC = "b4:43:0d:aa:bb:cc";
	/**
	 * Both layout buttons start with this code; the iTach and irda tests show it reaching devices
	 * unscaled as the durations 96, 24, 48, 1024.
	 */
	static final String CODE = "0000 006d 0002 0000 0060 0018 0030 0400";
	/**
	 * What Mute must hold, both in the button array and in myuserIRDB, after the Broadlink learn
	 * succeeds.
	 */
	static final String LEARNED = "0000 006b 0002 0000 0168 00b4 0024 0008";
	/**
	 * Rows for layout 1; addedDevice shows the key 3 value split at "----" into password 1234 and
	 * key k3y, with the key 1 name as the device type.
	 */
	static final String BROADLINK = "(1,0,'BROADLINK'),(1,1,'RM pro'),(1,3,'1234----k3y'),(1,31,'" + MAC + "')";
	static final String ORVIBO = "(1,0,'ORVIBO'),(1,1,'AllOne'),(1,3,'127.0.0.1'),(1,23,'ccbbaa0d43b4'),(1,31,'" + MAC + "')";

	/** The phone's emitter as the consumer_ir system service: records and prints "carrier [pattern]", and the time. */
	public static class FakeIr implements IConsumerIrService {
		/**
		 * Static, so the test chooses before MyAV starts whether hasIrEmitter reports an emitter;
		 * reset and noEmitter put it back to false.
		 */
		static boolean emitter;
		/**
		 * Thread-safe lists, since transmit can run while the test thread polls their size; being
		 * static, they are shared by every registered FakeIr, Launcher's included.
		 */
		static final List<String> sent = new CopyOnWriteArrayList<String>();
		/**
		 * Wall-clock milliseconds, one per entry in sent, so the gap between repeats can be
		 * checked.
		 */
		static final List<Long> times = new CopyOnWriteArrayList<Long>();
		public boolean hasIrEmitter() { return emitter; }
		public void transmit(String pkg, int carrier, int[] pattern) {
			// Carrier 38028 and pattern {192, 48, 96, 2048} give "38028 [192, 48, 96, 2048]", the
			// form the tests compare against.
			String text = carrier + " " + Arrays.toString(pattern);
			sent.add(text);
			System.out.println("IR " + text);
			times.add(System.currentTimeMillis());
		}
		public int[] getCarrierFrequencies() { return null; }
		public IBinder asBinder() { return null; }
	}

	/** A vendor "irda" service, reached through write_irsend by reflection. */
	public static class FakeIrda {
		/**
		 * Per instance, unlike FakeIr's lists, so a test reads only what reached the object it
		 * registered.
		 */
		public final List<String> sent = new ArrayList<String>();
		public void write_irsend(String code) { sent.add(code); }
	}

	@Before
	public void reset() {
		MyAV.currentLayout = 0;
		MyAV.useIrBlaster = false;
		MyAV.irMode = 0;
		MyAV.irEnabled = false;
		BLNetwork.reset();
		BroadlinkRemote.learning = false;
		DeviceUdpClient.busy = false;
		GeeklinkUdpSender.sending = false;
		FakeIr.sent.clear();
		FakeIr.times.clear();
		FakeIr.emitter = false;
		// Registered afresh before each test so MyAV always finds a consumer_ir service; whether
		// it has an emitter is then up to FakeIr.emitter.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, new FakeIr());
	}

	@After
	public void noEmitter() {
		FakeIr.emitter = false;
	}

	/** IR layout 0 (factor 2), and blaster layout 1 from the given rows; starts MyAV. */
	static MyAV start(String blaster) {
		// Layout 0 has Power on row 0 with repeat count 2 and delay 100 in its code string, and
		// Mute on row 1 with 1 and 0; labels sit in column 2 and codes in column 0, so Mute's code
		// is MyAV.buttons[0][0][1]. The last line switches to myuserIRDB and adds the Mute row
		// that learning fills and storedCode reads.
		TestData.runSql("INSERT INTO layoutsettings VALUES (0,0,'SONY'),(0,1,'TV'),(0,2,'TV'),(0,3,'IR'),(0,11,'7'),(0,38,'2');\n"
				+ "INSERT INTO layoutbuttons VALUES (0,0,0,'IR--2--100--" + CODE + "'),(0,2,0,'Power'),(0,0,1,'IR--1--0--" + CODE + "'),(0,2,1,'Mute');\n"
				+ (blaster == null ? "" : "INSERT INTO layoutsettings VALUES " + blaster + ";\n")
				+ "-- database: myuserIRDB\nINSERT INTO buttons (COMMAND,codeset,make,type) VALUES ('Mute','7','SONY','TV');\n");
		return Robolectric.buildActivity(MyAV.class).setup().get();
	}

	static View button(MyAV activity, String text) {
		return TestData.findByText(activity.getWindow().getDecorView(), text);
	}

	/** Waits up to ms for the status text; with a reply, sends it on to the app's port 10000 as an ORVIBO answers. */
	static void waitStatus(MyAV activity, String text, int ms, byte[] reply) throws Exception {
		// 50028 is the view holding status text such as OK, Error or Timeout.
		TextView status = (TextView) activity.findViewById(50028);
		DatagramSocket device = new DatagramSocket();
		// Polls every 20 ms for ms / 20 rounds: 3000 gives 150 tries and 16000 gives 800, stopping
		// early once the text matches.
		for (int i = 0; i < ms / 20 && !text.equals(status.getText().toString()); i++) {
			// Sent again every round from an ephemeral port, so the reply reaches the app whenever
			// its socket on 10000 is listening.
			if (reply != null) device.send(new DatagramPacket(reply, reply.length, new InetSocketAddress("127.0.0.1", 10000)));
			Thread.sleep(20);
			// Work posted to the main looper runs only when the test idles it, so a status set
			// from another thread shows up here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		device.close();
		// Checked once more after the loop, so a timeout fails showing the text last displayed.
		assertEquals(text, status.getText().toString());
	}

	static DatagramSocket listen(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		// Set before bind, where it takes effect, so a port an earlier test used can be bound
		// again at once.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", port));
		// receive throws SocketTimeoutException after 3 s instead of hanging when nothing arrives.
		socket.setSoTimeout(3000);
		return socket;
	}

	static String receiveHex(DatagramSocket socket) throws Exception {
		// A packet longer than 512 bytes is cut to 512.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		socket.receive(packet);
		return hex(packet.getData(), packet.getLength());
	}

	static String hex(byte[] data, int length) {
		StringBuilder hex = new StringBuilder();
		// %02x on a Byte prints its unsigned value, so (byte) 0xd1 gives "d1" with no sign or
		// ffffff prefix.
		for (int i = 0; i < length; i++) hex.append(String.format("%02x", data[i]));
		return hex.toString();
	}

	@Test
	public void tapWithoutBlasterGoesToPhoneEmitterWithRepeatsDelayAndFactor() throws Exception {
		FakeIr.emitter = true;
		MyAV activity = start(null);
		button(activity, "Power").performClick();
		// Waits up to 2 s for both repeats, since transmits come from outside the test thread.
		for (int i = 0; i < 100 && FakeIr.sent.size() < 2; i++) Thread.sleep(20);
		// Each duration of CODE doubled by the layout's factor 2 under key 38: 96 becomes 192 and
		// 1024 becomes 2048.
		assertEquals(Arrays.asList("38028 [192, 48, 96, 2048]", "38028 [192, 48, 96, 2048]"), FakeIr.sent);
		// The 100 in Power's code string: the second repeat comes at least 100 ms after the first.
		assertTrue(FakeIr.times.get(1) - FakeIr.times.get(0) >= 100);
	}

	/** type, password and key of the device_add that the Broadlink stand-in kept. */
	static String addedDevice() throws Exception {
		Field devices = BLNetwork.class.getDeclaredField("devices");
		// devices is private, so it is read by reflection from the BLNetwork instance
		// BroadlinkRemote holds; with no device_add for MAC, added is null and getString throws.
		devices.setAccessible(true);
		JSONObject added = (JSONObject) ((Map<?, ?>) devices.get(BroadlinkRemote.network)).get(MAC);
		return added.getString("type") + " " + added.getString("password") + " " + added.getString("key");
	}

	@Test
	public void geeklinkGetsOnePacketWithHeaderChecksumAndEndMarker() throws Exception {
		// Bound before MyAV starts, so the app's packet to port 9001 has a receiver.
		DatagramSocket device = listen(9001);
		MyAV activity = start("(1,0,'GEEKLINK'),(1,1,'Geek'),(1,3,'127.0.0.1'),(1,31,'" + MAC + "')");
		// local port 9100 taken: that send fails, the next one goes
		DatagramSocket taken = new DatagramSocket(9100);
		button(activity, "Power").performClick();
		// Gives the failing send time to run while 9100 is held, before the port is freed for the
		// second tap.
		Thread.sleep(300);
		taken.close();
		// receiveHex reads the first datagram that arrives, which must come from this second tap.
		button(activity, "Power").performClick();
		// durations * 25/16, 1024 clamped to ff; checksum d1+71+96+25+4b+ff = 0x347 -> 47
		assertEquals("ffee" + "d1710000000000" + "96254bff" + "47" + "effe", receiveHex(device));
		device.close();
	}

	@Test
	public void orviboGetsDiscoveryThenSameCommandPerRepeat() throws Exception {
		DatagramSocket device = listen(10000);
		MyAV activity = start(ORVIBO);
		button(activity, "Power").performClick();
		// The first datagram is the discovery packet; the command packets follow it.
		assertEquals("6864001e636c" + "b4430daabbcc202020202020" + "ccbbaa0d43b4202020202020", receiveHex(device));
		// durations * 24.8 * factor 2, little-endian words
		String command = "68640034" + "6963" + "b4430daabbcc202020202020" + "a2abec0b" + "1a0000000000" + "1a000000000000000000" + "0a00"
				+ "9912a6044c0966c60000";
		for (int r = 0; r < 2; r++) {
			String packet = receiveHex(device);
			// Hex characters 44 to 47, the two bytes at offset 22, are left out, so only the rest
			// has to equal command on both repeats.
			assertEquals(command, packet.substring(0, 44) + packet.substring(48));
		}
		device.close();
	}

	@Test
	public void globalCacheGetsSendirPerRepeatOnItsTcpPort() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the layout's key 4
		// row.
		ServerSocket server = new ServerSocket(0);
		MyAV activity = start("(1,0,'GLOBALCACHE'),(1,1,'iTach'),(1,3,'127.0.0.1'),(1,4,'" + server.getLocalPort() + "')");
		// Blocks until MyAV connects while starting, before any button is tapped.
		Socket device = server.accept();
		// The tap needs the app's socket in place; waits up to 2 s for MyAV.sockets[1].
		for (int i = 0; i < 100 && MyAV.sockets[1] == null; i++) Thread.sleep(20);
		button(activity, "Power").performClick();
		device.setSoTimeout(3000);
		BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String first = in.readLine();
		String second = in.readLine();
		// The third field is an id the app picks; only its form is fixed here.
		assertTrue(first, first.matches("sendir,1:1,\\d+,38028,1,1,96,24,48,1024"));
		int id = Integer.parseInt(first.split(",")[2]);
		// The second repeat is the same line with the id one higher, e.g. 5 then 6.
		assertEquals(first.replace("," + id + ",", "," + (id + 1) + ","), second);
		device.close();
		server.close();
	}

	@Test
	public void irUdpGetsKTextWithRepeats() throws Exception {
		DatagramSocket device = listen(65432);
		MyAV activity = start("(1,0,'IRUDP'),(1,1,'Udp'),(1,3,'127.0.0.1')");
		button(activity, "Power").performClick();
		// 38 kHz and 2 pairs in 0x2602, units of 26 us, last off-time 0x2000; 2 repeats 100 ms apart
		byte[] text = "K 2602 09C0 0270 04E0 2000 00 186a0 2".getBytes();
		assertEquals(hex(text, text.length), receiveHex(device));
		device.close();
	}

	@Test
	public void broadlinkTapAddsDeviceAndSendsThenLongPressLearnsCodeKeptAfterRestart() throws Exception {
		MyAV activity = start(BROADLINK);
		button(activity, "Power").performClick();
		for (int i = 0; i < 100 && BLNetwork.sent.isEmpty(); i++) Thread.sleep(20);
		// Each entry of BLNetwork.sent is an array of the MAC and the encoded code; only the first
		// send is checked.
		assertEquals(Arrays.asList(MAC, "26000900" + "9f274f" + "0006aa" + "000d05"), Arrays.asList(BLNetwork.sent.get(0)));
		assertEquals("RM pro 1234 k3y", addedDevice());
		// a code without the end marker fails, and learning can start again
		BLNetwork.giveLearnedCode(MAC, "26000a00" + "00012c961e3c");
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "Error", 3000, null);
		// 00012c = 300 * 30 us, 96, 1e, 3c; the encoder ends with 200 us
		BLNetwork.giveLearnedCode(MAC, "26000a00" + "00012c961e3c" + "000d05");
		List<MediaPlayer> beeps = new CopyOnWriteArrayList<MediaPlayer>();
		// Collects each MediaPlayer the app creates, so the beep's player can be checked later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
		// Gives the default notification sound a 100 ms duration, so the shadow player can prepare
		// it and play it to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "OK", 3000, null);
		// Waits up to 2 s for the player to be created, idling the main looper each round.
		for (int i = 0; i < 100 && beeps.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Moves the main looper clock 1 s, past the 100 ms sound, so its completion runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(beeps.get(0)).getState()); // the beep's player is released once played
		assertEquals("IR--1--0--" + LEARNED, MyAV.buttons[0][0][1]);
		assertEquals("Mute", ((TextView) ((ViewGroup) activity.findViewById(52001)).getChildAt(0)).getText().toString()); // tinted, label kept
		assertEquals(LEARNED, storedCode());
		// Clearing the entry and building a new activity shows the code is read back from storage,
		// not kept only in memory.
		MyAV.buttons[0][0][1] = null;
		Robolectric.buildActivity(MyAV.class).setup();
		assertEquals("IR--1--0--" + LEARNED, MyAV.buttons[0][0][1]);
	}

	/** The learned code kept for Mute, waited for up to 3 s: learning stores it after showing OK. */
	static String storedCode() throws Exception {
		String code = null;
		// Up to 150 tries 20 ms apart, the first without waiting; every try opens the database and
		// queries afresh.
		for (int i = 0; i < 150 && code == null; i++) {
			if (i > 0) Thread.sleep(20);
			Cursor c = new ChannelDatabaseHelper(RuntimeEnvironment.getApplication(), "myuserIRDB", null, 1).getReadableDatabase()
					.rawQuery("SELECT code FROM buttons WHERE COMMAND='Mute'", null);
			c.moveToFirst();
			// The Mute row comes from start, so moveToFirst finds it; its code is NULL, read as
			// null, until learning fills the column.
			code = c.getString(0);
			c.close();
		}
		return code;
	}

	@Test
	public void broadlinkLearningOnUnknownDeviceAddsItFailsAndTimesOut() throws Exception {
		MyAV activity = start(BROADLINK);
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "Learning Failed", 3000, null);
		// For a device not yet known, the type added is RM2 rather than the layout's RM pro.
		assertEquals("RM2 1234 k3y", addedDevice());
		// Timeout is waited for up to 16 s after the failure is shown.
		waitStatus(activity, "Timeout", 16000, null);
		// Mute still holds its seeded code.
		assertEquals("IR--1--0--" + CODE, MyAV.buttons[0][0][1]);
	}

	@Test
	public void orviboLongPressReportsErrorThenLearnsFromStatusReply() throws Exception {
		MyAV activity = start(ORVIBO);
		byte[] reply = new byte[50];
		// Status type 3 at offset 23 makes this learn end in Error.
		reply[23] = 3;
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "Error", 3000, reply);
		// type 2, length byte 26: four little-endian durations 9000, 4500, 560, 1690
		reply[23] = 2;
		reply[24] = 26;
		byte[] data = { 0x28, 0x23, (byte) 0x94, 0x11, 0x30, 0x02, (byte) 0x9a, 0x06 };
		System.arraycopy(data, 0, reply, 42, data.length);
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "OK", 3000, reply);
		String code = "0000 006b 0002 0000 0168 00b4 0016 0043 0008";
		assertEquals("IR--1--0--" + code, MyAV.buttons[0][0][1]);
		assertEquals(code, storedCode());
		// port 10000 taken before the query, then after its requests: Error, and not left busy
		DatagramSocket taken = new DatagramSocket(10000);
		button(activity, "Mute").performLongClick();
		waitStatus(activity, "Error", 3000, null);
		taken.close();
		button(activity, "Mute").performLongClick();
		// Waits up to 1 s for the query socket to open, then up to 1 s for it to close, so port
		// 10000 can be taken just after the query's requests.
		for (int i = 0; i < 200 && SharedState.searchSocket == null; i++) Thread.sleep(5);
		for (int i = 0; i < 200 && SharedState.searchSocket != null; i++) Thread.sleep(5);
		taken = new DatagramSocket(10000);
		// DeviceUdpClient.busy must clear within 3 s even though the later requests on 10000 fail.
		for (int i = 0; i < 150 && DeviceUdpClient.busy; i++) Thread.sleep(20);
		taken.close();
		assertFalse(DeviceUdpClient.busy);
	}

	@Test
	public void allPowerOnSendsFoundProductIrThroughIrdaAndEmitter() throws Exception {
		FakeIr.emitter = true;
		FakeIrda irda = new FakeIrda();
		// One found product whose power-on code string carries repeat count 2.
		TestData.runSql("-- database: products_found\nINSERT INTO productsfound (uuid,irpoweron) VALUES ('tv','x--2--0--" + CODE + "');\n");
		ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class);
		((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService("irda", irda);
		MyAV activity = controller.setup().get();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// then an irda service without write_irsend: passed over, the emitter still sends
		for (Object service : new Object[] { irda, new Object() }) {
			shadowOf(RuntimeEnvironment.getApplication()).setSystemService("irda", service);
			// Fires the ALLPOWERON action of the first posted notification; the idle below then
			// runs the work it started.
			for (Notification.Action action : shadowOf(nm).getAllNotifications().get(0).actions) {
				if (action.title.equals("ALLPOWERON")) action.actionIntent.send();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The irda form joins carrier and durations with commas, unscaled.
		assertEquals(Arrays.asList("38028,96,24,48,1024", "38028,96,24,48,1024"), irda.sent);
		// Four transmits over both passes; the last shows the emitter still sending once the irda
		// service has no write_irsend.
		assertEquals(4, FakeIr.sent.size());
		assertEquals("38028 [96, 24, 48, 1024]", FakeIr.sent.get(3));
	}
}
