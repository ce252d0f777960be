package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixveren.myav.network.MdnsDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MdnsTest {

	static final String WORKSTATION = "_workstation._tcp.local";

	/** An mDNS response with one PTR answer: service points at target. */
	static byte[] reply(String service, String target) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// DNS header: id 0, flags 0x8400 marking an authoritative response, no questions, one
		// answer counted in byte 7, no authority or additional records.
		out.write(new byte[] { 0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0 }, 0, 12);
		byte[] name = name(service), rdata = name(target);
		out.write(name, 0, name.length);
		// Record type 12 (PTR), class 1 (IN), TTL 120 s, then a two-byte length whose high byte is
		// 0, so rdata must stay under 256 bytes.
		out.write(new byte[] { 0, 12, 0, 1, 0, 0, 0, 120, 0, (byte) rdata.length }, 0, 10);
		out.write(rdata, 0, rdata.length);
		return out.toByteArray();
	}

	static byte[] name(String dotted) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each dot-separated label gets a one-byte length in front, e.g. "_tcp.local" becomes 4
		// _tcp 5 local 0; spaces and brackets stay inside their label.
		for (String label : dotted.split("\\.")) {
			// label.length() counts chars, so the encoding holds only for ASCII labels of up to
			// 255 chars.
			out.write(label.length());
			out.write(label.getBytes(), 0, label.length());
		}
		out.write(0);
		return out.toByteArray();
	}

	static void send(DatagramSocket from, byte[] packet) throws Exception {
		// Unicast to loopback, where the listener's socket on 5353 receives it.
		from.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 5353));
	}

	/** The host's part: runs the MdnsListener service and waits for its socket on port 5353. */
	static void startListener(Intent intent) throws Exception {
		// Cleared first so the wait below sees this listener's socket, not one left by an earlier
		// test.
		SharedState.multicastSocket = null;
		Robolectric.buildService(MdnsListener.class, intent).create().startCommand(0, 0);
		for (int i = 0; i < 150 && SharedState.multicastSocket == null; i++) Thread.sleep(20);
	}

	static void waitForServices(int count) throws Exception {
		// Waits up to 5 s for at least count entries.
		for (int i = 0; i < 250 && MyAV.discoveredServices.size() < count; i++) Thread.sleep(20);
	}

	/** Once the app is left, the next packet ends the listener, which closes its socket. */
	static void assertListenerStops(DatagramSocket from) throws Exception {
		// Four bytes, shorter than a header: the packet only wakes the listener's blocking
		// receive.
		send(from, new byte[4]);
		for (int i = 0; i < 150 && !SharedState.multicastSocket.isClosed(); i++) Thread.sleep(20);
		assertTrue(SharedState.multicastSocket.isClosed());
	}

	@Test
	public void discoverDevicesListsRepliesAndSendsQueriesUntilTimeout() throws Exception {
		MyAV.networkBusy = 0;
		InetAddress group = InetAddress.getByName("224.0.0.251");
		// Bound to the group address on 5353 and joined, so the queries the listener sends to the
		// group are caught here, with a 4 s timeout.
		MulticastSocket network = new MulticastSocket(new InetSocketAddress(group, 5353));
		network.joinGroup(group);
		network.setSoTimeout(4000);
		ActivityController<MyAV> controller = Robolectric.buildActivity(MyAV.class).setup();
		MyAV activity = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		// Drops services started during setup, so the next one taken is the listener started by
		// menu item 2.
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(2);
		startListener(shadowOf(app).getNextStartedService());

		DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		send(lan, reply(WORKSTATION, "myhost [02:00:00:00:00:01]." + WORKSTATION));
		send(lan, reply("_services._dns-sd._udp.local", "_airplay._tcp.local"));
		send(lan, reply("_tivo-remote._tcp.local", "Living Room._tivo-remote._tcp.local"));
		waitForServices(3);
		// The workstation target is cut at " [" to myhost, _airplay._tcp.local becomes airplay and
		// _tivo-remote becomes TIVOREMOTE, each with the sender's address.
		assertEquals(Arrays.asList("MDNS======/127.0.0.1======myhost", "MDNS======/127.0.0.1======airplay", "MDNS======/127.0.0.1======TIVOREMOTE"),
				MyAV.discoveredServices);
		// Lets posted updates reach view 50001 before its text is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String shown = ((TextView) ((ViewGroup) activity.findViewById(50001)).getChildAt(0)).getText().toString();
		assertEquals("Devices found:\nmyhost  /127.0.0.1\nairplay  /127.0.0.1\nTIVOREMOTE  /127.0.0.1", shown);

		// the three queries go out in turn from the listener's socket
		HashSet<String> queries = new HashSet<String>();
		byte[] buffer = new byte[512];
		while (queries.size() < 3) {
			DatagramPacket query = new DatagramPacket(buffer, buffer.length);
			network.receive(query);
			assertEquals(5353, query.getPort());
			// Byte 7 is the low byte of the answer count, zero for a query.
			assertEquals(0, buffer[7]);
			// Byte 12 is the length of the first label, read back as e.g. _workstation; the set
			// ignores order and repeats.
			queries.add(new String(buffer, 13, buffer[12]));
		}
		assertEquals(new HashSet<String>(Arrays.asList("_tivo-remote", "_services", "_workstation")), queries);
		// A low timeout ends the running discovery, after which it is expected back at 1000.
		MyAV.discoveryTimeout = 2;
		for (int i = 0; i < 150 && MdnsDiscovery.running; i++) Thread.sleep(20);
		assertFalse(MdnsDiscovery.running);
		assertEquals(1000, MyAV.discoveryTimeout);
		network.close();

		// Leaving the activity is what lets the listener stop on its next packet.
		controller.pause().stop().destroy();
		assertListenerStops(lan);
		lan.close();
	}

	@Test
	public void repliesFromOwnAddressAndShortPacketsAreDropped() throws Exception {
		// Static state another test may have changed is set before the listener starts.
		MyAV.networkBusy = 0;
		MyAV.appState = 0;
		SharedState.runState = 11;
		MyAV.localIp = "127.0.0.2";
		MyAV.discoveredServices.clear();
		startListener(new Intent(RuntimeEnvironment.getApplication(), MdnsListener.class));
		DatagramSocket own = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		send(own, reply(WORKSTATION, "ownhost [02:00:00:00:00:02]." + WORKSTATION));
		byte[] full = reply(WORKSTATION, "myhost [02:00:00:00:00:01]." + WORKSTATION);
		send(lan, full);
		// cut before the host name, and before the service name; a bare header; a query
		send(lan, Arrays.copyOf(full, 40));
		send(lan, Arrays.copyOf(reply("_services._dns-sd._udp.local", "_airplay._tcp.local"), 52));
		send(lan, new byte[5]);
		byte[] query = reply("_tivo-remote._tcp.local", "Box._tivo-remote._tcp.local");
		// Clearing the answer count turns the same bytes into a query, which must not be listed.
		query[7] = 0;
		send(lan, query);
		send(lan, reply("_tivo-remote._tcp.local", "Box._tivo-remote._tcp.local"));
		waitForServices(2);
		// Gives any packet still being handled time to add an entry before the exact list is
		// compared.
		Thread.sleep(100);
		assertEquals(Arrays.asList("MDNS======/127.0.0.1======myhost", "MDNS======/127.0.0.1======TIVOREMOTE"), MyAV.discoveredServices);

		// Moves appState off 0 so the listener stops on the next packet.
		MyAV.appState = 999;
		assertListenerStops(lan);
		own.close();
		lan.close();
	}

	@Test
	public void listenerStopsWhenItCannotBindPort5353() throws Exception {
		MyAV.networkBusy = 0;
		SharedState.multicastSocket = null;
		// Holds 5353 so the listener's bind fails.
		DatagramSocket taken = new DatagramSocket(5353);
		MdnsListener listener = Robolectric.buildService(MdnsListener.class).create().get();
		// Called directly with a null intent; the listener must then stop itself, waited for up to
		// 3 s below.
		listener.onStartCommand(null, 0, 0);
		for (int i = 0; i < 150 && !shadowOf(listener).isStoppedBySelf(); i++) Thread.sleep(20);
		assertTrue(shadowOf(listener).isStoppedBySelf());
		taken.close();
	}
}
