/*
 * Process-wide mutable state kept in public static fields: the current device and session, pairing
 * progress, discovery sockets, found devices and per-slot reply buffers. Nothing here synchronizes
 * access, so threads such as HttpRequestTask's background worker write these fields directly.
 */
package com.ixveren.myav;

import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class SharedState {

	public static String currentDevice = null;
	public static String sessionKey;
	public static boolean isConnected = false;

	public static String sessionId = null;
	public static String tvId = null;
	public static String socketSessionId;

	public static SecurePairingApi pairingApi;
	public static boolean isPairingInProgress = false;
	public static boolean isPaired = false;

	public static DatagramSocket searchSocket = null;
	public static DatagramSocket replySocket = null;
	public static MulticastSocket multicastSocket = null;

	public static boolean isListening = false;
	public static boolean isSearching = false;

	public static ArrayList<List<String>> deviceList = null;

	// Reply handling
	public static StringBuilder[] replyBuffers = new StringBuilder[20];
	public static List<Byte> byteBuffer = new ArrayList<>();
	public static int runState = 0;
	/**
	 * Same length of 20 as replyBuffers. Every slot in both arrays starts null until code stores a
	 * value in it.
	 */
	public static String[] replyKeys = new String[20];

	public static String pickedColour = null;
	public static long lastSeen = 0;
}
