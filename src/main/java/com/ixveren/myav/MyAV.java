/*
 * Loads the state the app shares as static fields, builds the main screen in code, and holds the
 * static send helpers that other classes call. onCreate works in a fixed order: preferences, then
 * layouts from the "settings" tables (with IR codes resolved from "myuserIRDB"), then found
 * products from "products_found", then the lights copy and the AVR inputs, then the handlers, IR
 * detection, notification and watch lookup. Only after that does it build the screen and open the
 * layouts' sockets. The background threads and views read devices, buttons and the parallel
 * product lists by layout or product index. Tabs, menus and input choices change currentLayout or
 * menuDepth and call recreate, which runs this whole sequence again.
 */
package com.ixveren.myav;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.ixveren.myav.billing.BillingManager;
import com.ixveren.myav.colorpicker.BackgroundColourPage;
import com.ixveren.myav.colorpicker.ButtonColourActivity;
import com.ixveren.myav.colorpicker.PairingForm;
import com.ixveren.myav.controls.PagerArrowListener;
import com.ixveren.myav.controls.ViewerPageListener;
import com.ixveren.myav.db.InputTable;
import com.ixveren.myav.handlers.ViewUpdateHandler;
import com.ixveren.myav.inputs.InputViewFactory;
import com.ixveren.myav.lights.LightPanelBuilder;
import com.ixveren.myav.lights.LightSync;
import com.ixveren.myav.net.BroadlinkIrEncoder;
import com.ixveren.myav.net.BroadlinkRemote;
import com.ixveren.myav.net.CommandSender;
import com.ixveren.myav.net.DeviceUdpClient;
import com.ixveren.myav.network.MdnsDiscovery;
import com.ixveren.myav.network.XfinityLogin;
import com.ixveren.myav.storage.TableCopier;
import com.ixveren.myav_wear_trial.R;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher activity. It owns the state every other class shares as static fields, loads the
 * layouts and found products at start, and builds the main screen in code.
 */
public class MyAV extends Activity {

	// Layouts: one row of settings and a [field][position] block of buttons per layout.
	public static String[][] devices = new String[40][60];
	/**
	 * Indexed [layout][field][position]. Field 0 holds the code a button sends and field 2 its
	 * label, which is also the COMMAND looked up in the IR buttons table.
	 */
	public static String[][][] buttons = new String[40][12][400];
	public static String[][][] deviceData = new String[20][1][12];
	/**
	 * Indexed [layout][item][field], and filled from the layoutstatus rows.
	 */
	public static String[][][] statusItems = new String[40][100][14];
	/**
	 * Indexed [column][row], with at most 35 rows, and rows stop at the first null command in
	 * column 1. Column 2 becomes the shown label, and column 6 becomes the index of the layout the
	 * input switches to.
	 */
	public static String[][] avrInputs = null;
	/**
	 * One socket per layout index, set by connect only after the connection succeeds.
	 */
	public static Socket[] sockets = new Socket[40];
	public static int currentLayout = 0;
	/**
	 * 999 means no layout of that kind. The same marker is used for the blaster search in
	 * learnIrCode.
	 */
	public static int avrLayout = 999;
	public static int volumeLayout = 999;
	public static int leftPanelState = 999;
	public static int rightPanelState = 999;
	/**
	 * Layout names in layout order, so the list index is the layout index. loadLayouts stops at
	 * the first layout with no name.
	 */
	public static ArrayList<String> profileNames = new ArrayList<String>();
	public static String currentInput = "";

	// Screen
	public static int screenHeight;
	public static int screenWidth;
	public static double screenScale = 1;
	public static Typeface typeface;
	public static Typeface labelTypeface;
	public static Typeface countTypeface;
	public static String resourcePath;
	public static int menuDepth = 0;
	public static int mainActivityState = 0;
	public static int viewIdCounter = 60000;
	public static int currentPage = 0;
	public static boolean noLightsStored = true;
	public static int sdkVersion = Build.VERSION.SDK_INT;

	// Found products, one entry per device found on the network or by a login.
	public static ArrayList<String> deviceIds = new ArrayList<String>();
	public static ArrayList<String> deviceHosts = new ArrayList<String>();
	public static ArrayList<String> deviceMacAddresses = new ArrayList<String>();
	public static ArrayList<String> deviceModels = new ArrayList<String>();
	public static ArrayList<String> deviceCategories = new ArrayList<String>();
	public static ArrayList<String> deviceBrands = new ArrayList<String>();
	public static ArrayList<String> deviceNames = new ArrayList<String>();
	public static ArrayList<String> deviceIrCommands = new ArrayList<String>();
	public static ArrayList<String> deviceWakeMacs = new ArrayList<String>();
	public static ArrayList<String> devicePowerOnDevices = new ArrayList<String>();
	public static ArrayList<String> deviceUsernames = new ArrayList<String>();
	public static ArrayList<String> devicePasswords = new ArrayList<String>();
	public static ArrayList<String> deviceSerials = new ArrayList<String>();
	public static ArrayList<String> deviceXmlUrls = new ArrayList<String>();
	public static ArrayList<String> deviceIconUrls = new ArrayList<String>();
	public static ArrayList<String> deviceModelNumbers = new ArrayList<String>();
	public static ArrayList<String> deviceUpnpTransports = new ArrayList<String>();
	public static ArrayList<String> deviceUpnpServers = new ArrayList<String>();
	public static ArrayList<String> deviceFoundMakes = new ArrayList<String>();
	public static ArrayList<String> deviceFoundModels = new ArrayList<String>();
	public static ArrayList<String> deviceProfileNumbers = new ArrayList<String>();
	public static ArrayList<String> deviceUpdateTimes = new ArrayList<String>();
	public static ArrayList<String> deviceFixedFlags = new ArrayList<String>();
	public static ArrayList<String> deviceControlUrls = new ArrayList<String>();
	/**
	 * These three are not columns of productsfound. loadFoundProducts carries them over by uuid.
	 */
	public static ArrayList<String> deviceAddresses = new ArrayList<String>();
	public static ArrayList<String> consumerKeys = new ArrayList<String>();
	public static ArrayList<String> consumerSecrets = new ArrayList<String>();

	// Sending
	public static int commandMode = 0;
	public static int messageId = 0;
	public static int sendErrors = 0;
	public static int openDialogs = 0;
	public static String deviceMac;
	public static String deviceName = Build.MODEL;
	public static String pairingDeviceId;
	public static String countryCode;
	public static int pairingState = 0;
	public static String pinCode;
	public static boolean showMessages = true;
	public static boolean powerOnEnabled = true;
	public static int loginAttempts = 0;

	// IR
	public static int irMode = 0;
	public static boolean irEnabled = false;
	public static boolean hasConsumerIr = false;
	public static boolean hasIrda = false;
	public static boolean useIrBlaster = false;
	public static ConsumerIrManager irBlaster;
	public static double irTimingScale = 1;

	// Watch and notification
	public static String wearNodeId;
	public static GoogleApiClient wearConnection;
	public static long lastWearActionTime = 0;
	public static String toggleName;
	public static long toggleTime = 0;

	// Network discovery
	public static String localIp;
	public static String localPrefix;
	public static int networkBusy = 0;
	public static int appState = 0;
	public static int discoveryState = 0;
	public static int discoveryTimeout = 10;
	public static ArrayList<String> discoveredServices = new ArrayList<String>();

	// Channel logos and trial
	public static int resizeChanLogos = 0;
	public static long resizeCounter = 0L;
	public static int logosUpdated = 0;
	public static int resizedProduct = 999;
	public static int trialVersion = 999;
	public static boolean trialDialogShowing = false;

	static Context appContext;
	/**
	 * updateView and showMessage send through these handlers, so those methods need onCreate to
	 * have run first.
	 */
	static ViewUpdateHandler viewUpdateHandler;
	static MessageHandler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for loadBitmap and for learnIrCode's worker thread, which run without an activity
		// at hand.
		appContext = getApplicationContext();
		pairingState = 0;
		SharedState.runState = 11; // the pairing form's and launcher's loops, started while building, stop on 1 and 9
		appState = 0;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// The smaller screen side in dp, divided by 600. For example, 1080 px at density 3 gives
		// 360 dp and a scale of 0.6.
		screenScale = (Math.min(screenWidth, screenHeight) / dm.density) / 600.0;
		typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		labelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		countTypeface = Typeface.DEFAULT_BOLD;
		// This ends with "/", so callers append bare names such as "images/…".
		resourcePath = getFilesDir().getAbsolutePath() + "/";
		new File(resourcePath + "images").mkdirs();
		new File(resourcePath + "channellogos").mkdirs();
		new File(resourcePath + "channellogos/applogos").mkdirs();

		SharedPreferences prefs = getSharedPreferences("UserInfo", 0);
		trialVersion = prefs.getInt("TRIALVERSION", 999);
		countryCode = prefs.getString("COUNTRYCODE", Locale.getDefault().getCountry());
		pairingDeviceId = prefs.getString("DEVICEID", null);
		// The first run makes a random id and commits it, so later runs reuse the same id.
		if (pairingDeviceId == null) {
			pairingDeviceId = UUID.randomUUID().toString();
			prefs.edit().putString("DEVICEID", pairingDeviceId).commit();
		}
		resizeChanLogos = prefs.getInt("RESIZECHANLOGOS", 0);
		localIp = findLocalIp();
		if (localIp != null) {
			localPrefix = localIp.substring(0, localIp.lastIndexOf('.') + 1);
		}

		// This keeps the array that held the values before the reload, because loadLayouts swaps
		// in new arrays. The statics live on through a recreate in the same process.
		String[][] before = devices;
		loadLayouts(prefs);
		// a recreate keeps the PIN or cookie that pairing put in devices[i][38], or dropped
		for (int i = 0; savedInstanceState != null && i < 40; i++) {
			devices[i][38] = before[i][38];
		}
		loadFoundProducts();
		// The first wait lets an earlier copy finish. The copy started next is waited on as well,
		// so noLightsStored reads deviceList after it is done or after 3 s.
		waitForTableCopier();
		new TableCopier(this, "lightingsettings", false);
		waitForTableCopier();
		noLightsStored = SharedState.deviceList.isEmpty();
		if (avrLayout != 999) {
			// Runs only when loadLayouts found a layout typed "AVR".
			avrInputs = new InputTable().loadInputs(this, this, devices[avrLayout][1]);
			for (int row = 0; row < 35 && avrInputs[1][row] != null; row++) {
				// The label is column 10 when set, else column 0.
				avrInputs[2][row] = avrInputs[10][row] != null ? avrInputs[10][row] : avrInputs[0][row];
				// Column 6 gets the index of the layout named in column 13, or null when no layout
				// has that name. For example, "TV" with profileNames ["AVR","TV"] gives "1".
				avrInputs[6][row] = avrInputs[13][row] != null && profileNames.contains(avrInputs[13][row]) ? profileNames.indexOf(avrInputs[13][row]) + "" : null;
			}
		}

		viewUpdateHandler = new ViewUpdateHandler();
		viewUpdateHandler.setActivity(this);
		viewUpdateHandler.setContext(this);
		messageHandler = new MessageHandler();
		messageHandler.setContext(this);

		ConsumerIrManager ir = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
		hasConsumerIr = ir != null && ir.hasIrEmitter();
		if (hasConsumerIr) {
			irBlaster = ir;
		}
		hasIrda = getSystemService("irda") != null;
		// IR is on when the phone has an emitter, or when any layout's field 0 names one of the
		// network blasters listed below.
		irEnabled = hasConsumerIr;
		for (int i = 0; i < 40; i++) {
			if (devices[i][0] != null && Arrays.asList("BROADLINK", "GEEKLINK", "ORVIBO", "GLOBALCACHE", "IRUDP").contains(devices[i][0])) {
				irEnabled = true;
			}
		}
		if (irEnabled) {
			irMode = 2;
		}

		postNotification();
		if (wearNodeId == null) {
			// Runs on its own thread because blockingConnect (up to 800 ms) and await block. Only
			// the first connected node is kept, and the client is kept only when a node was found.
			new Thread() {
				public void run() {
					GoogleApiClient client = new GoogleApiClient.Builder(MyAV.this).addApi(Wearable.API).build();
					client.blockingConnect(800L, TimeUnit.MILLISECONDS);
					List<Node> nodes = Wearable.NodeApi.getConnectedNodes(client).await().getNodes();
					if (!nodes.isEmpty()) {
						wearNodeId = nodes.get(0).getId();
						wearConnection = client;
					}
				}
			}.start();
		}
		// buildScreen looks up R.id.main, so the content view must be set before it runs.
		setContentView(R.layout.main);
		buildScreen();
		// This comes after buildScreen, and the sockets open in the background while the screen is
		// already showing.
		connectLayouts();
		new BillingManager(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming sets this back to 11, after onPause set it to 9.
		SharedState.runState = 11;
	}

	@Override
	protected void onPause() {
		SharedState.runState = 9;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// connect's reader threads leave their loop once this is 1.
		SharedState.runState = 1;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Inside a menu, back resets menuDepth and recreates the activity. That rebuilds the
		// normal screen and stops the discovery list's refresh loop.
		if (menuDepth > 0) {
			menuDepth = 0;
			recreate();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Waits (up to 3 s) for a running copy of the lights table, so that the screen is built
	 * from the lights saved last.
	 */
	static void waitForTableCopier() {
		// At most 300 sleeps of 10 ms, which is 3 s. It returns as soon as TableCopier.busy is
		// false, and an interrupt only cuts one sleep short.
		for (int w = 0; w < 300 && TableCopier.busy; w++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Reads the layouts from the settings database, then lays over them what the user saved.
	 */
	void loadLayouts(SharedPreferences prefs) {
		// Fresh arrays mean rows deleted from the tables leave no old values behind. Each row must
		// keep its layout below 40, its field below 60 (or 12 for buttons) and its position below
		// 400.
		devices = new String[40][60];
		buttons = new String[40][12][400];
		statusItems = new String[40][100][14];
		ChannelDatabaseHelper db = new ChannelDatabaseHelper(this, "settings", null, 1);
		Cursor c = db.getReadableDatabase().rawQuery("SELECT layout,field,value FROM layoutsettings", null);
		while (c.moveToNext()) {
			devices[c.getInt(0)][c.getInt(1)] = c.getString(2);
		}
		c.close();
		c = db.getReadableDatabase().rawQuery("SELECT layout,field,position,value FROM layoutbuttons", null);
		while (c.moveToNext()) {
			buttons[c.getInt(0)][c.getInt(1)][c.getInt(2)] = c.getString(3);
		}
		c.close();
		c = db.getReadableDatabase().rawQuery("SELECT layout,item,field,value FROM layoutstatus", null);
		while (c.moveToNext()) {
			statusItems[c.getInt(0)][c.getInt(1)][c.getInt(2)] = c.getString(3);
		}
		c.close();
		db.close();

		profileNames = new ArrayList<String>();
		avrLayout = 999;
		// Layouts must be numbered from 0 with no gap in names, because the loop ends at the first
		// null name.
		for (int i = 0; i < 40 && devices[i][1] != null; i++) {
			profileNames.add(devices[i][1]);
			// the senders join prefix + code + suffix
			if (devices[i][5] == null) devices[i][5] = "";
			if (devices[i][6] == null) devices[i][6] = "";
			// Reply buffers exist only for layouts 0 to 19. connect and sendHttpRequest check h <
			// 20 for the same reason.
			if (i < 20 && SharedState.replyBuffers[i] == null) {
				SharedState.replyBuffers[i] = new StringBuilder();
			}
			if (avrLayout == 999 && "AVR".equals(devices[i][2])) {
				avrLayout = i;
			}
			String entry = savedEntry(prefs, "BUTCOL", devices[i][1]);
			if (entry != null) devices[i][48] = entry;
			// the button-colour page starts from field 48; unset, it is white
			if (devices[i][48] == null) devices[i][48] = "#FFFFFF";
			entry = savedEntry(prefs, "BACKCOL", devices[i][1]);
			if (entry != null) devices[i][49] = entry;
			entry = savedEntry(prefs, "PPVIEW", devices[i][1]);
			if (entry != null) devices[i][41] = entry;
			// Field 31 is the key for the saved auth cookie, which goes into field 38.
			if (devices[i][31] != null) {
				entry = savedEntry(prefs, "AUTHCOOKIE", devices[i][31]);
				if (entry != null) devices[i][38] = entry;
			}
		}
		// If the layouts shrank, the selected index goes back to the first layout.
		if (currentLayout >= profileNames.size()) {
			currentLayout = 0;
		}

		ChannelDatabaseHelper irdb = new ChannelDatabaseHelper(this, "myuserIRDB", null, 1);
		for (int i = 0; i < profileNames.size(); i++) {
			// Only layouts whose field 3 is "IR" get codes from the IR database.
			if (!"IR".equals(devices[i][3])) continue;
			for (int x = 0; x < 400; x++) {
				if (buttons[i][2][x] == null) continue;
				// Matches on make (field 0), type (field 2), codeset (field 11) and the button
				// label. The "" + prefix turns a null field into the text "null".
				c = irdb.getReadableDatabase().rawQuery("SELECT code FROM buttons WHERE make=? AND type=? AND codeset=? AND COMMAND=?",
						new String[] { "" + devices[i][0], "" + devices[i][2], "" + devices[i][11], buttons[i][2][x] });
				if (c.moveToFirst() && c.getString(0) != null) {
					// A found code replaces the button's send code, with the "IR--1--0--" prefix
					// in front. When nothing is found, the code loaded from layoutbuttons stays.
					buttons[i][0][x] = "IR--1--0--" + c.getString(0);
				}
				c.close();
			}
		}
		irdb.close();
	}

	/**
	 * Saved entries read "value%@name", joined by "----". Returns the value stored for name.
	 */
	static String savedEntry(SharedPreferences prefs, String key, String name) {
		// An unset key gives "", which splits to [""] and returns null. The first matching entry
		// wins. lastIndexOf lets the value itself contain "%@". For example,
		// "#FF0000%@Den----#00FF00%@Bed" with name "Bed" gives "#00FF00".
		for (String entry : prefs.getString(key, "").split("----")) {
			int sep = entry.lastIndexOf("%@");
			if (sep >= 0 && entry.substring(sep + 2).equals(name)) {
				return entry.substring(0, sep);
			}
		}
		return null;
	}

	void loadFoundProducts() {
		// List k takes column k of the SELECT below, so the two orders must stay in step. For
		// example, deviceIrCommands takes irpoweron and deviceWakeMacs takes wol.
		List<ArrayList<String>> lists = Arrays.asList(deviceIds, deviceHosts, deviceXmlUrls, deviceCategories, deviceModels, deviceBrands,
				deviceNames, deviceModelNumbers, deviceIconUrls, deviceMacAddresses, deviceUpnpTransports, deviceUpnpServers, deviceFoundMakes,
				deviceFoundModels, deviceProfileNumbers, deviceUpdateTimes, deviceFixedFlags, deviceIrCommands, deviceWakeMacs,
				devicePowerOnDevices, deviceSerials, deviceControlUrls, deviceUsernames, devicePasswords);
		// The unsaved lists keep their entries for the uuids loaded again.
		ArrayList<String> oldIds = new ArrayList<String>(deviceIds);
		ArrayList<String> oldAddresses = new ArrayList<String>(deviceAddresses);
		ArrayList<String> oldKeys = new ArrayList<String>(consumerKeys);
		ArrayList<String> oldSecrets = new ArrayList<String>(consumerSecrets);
		for (ArrayList<String> list : lists) list.clear();
		deviceAddresses.clear();
		consumerKeys.clear();
		consumerSecrets.clear();
		ChannelDatabaseHelper db = new ChannelDatabaseHelper(this, "products_found", null, 1);
		Cursor c = db.getReadableDatabase().rawQuery("SELECT uuid,ip,xmlurl,type,modelname,make,friendlyname,modelnumber,iconurl,mac,upnptransport,upnpserver,"
				+ "foundmake,foundmodel,profilenumber,updatetime,isfixed,irpoweron,wol,powerondevice,serials,controlurls,username,password FROM productsfound ORDER BY _id", null);
		while (c.moveToNext()) {
			for (int k = 0; k < lists.size(); k++) {
				lists.get(k).add(c.getString(k));
			}
			// indexOf returns the first match, so repeated uuids share the first old entry. A new
			// uuid gets null in all three lists.
			int old = oldIds.indexOf(c.getString(0));
			deviceAddresses.add(old >= 0 && old < oldAddresses.size() ? oldAddresses.get(old) : null);
			consumerKeys.add(old >= 0 && old < oldKeys.size() ? oldKeys.get(old) : null);
			consumerSecrets.add(old >= 0 && old < oldSecrets.size() ? oldSecrets.get(old) : null);
		}
		c.close();
		db.close();
	}

	/**
	 * The phone's first IPv4 address off loopback; deviceMac becomes its interface's hardware
	 * address, as AA:BB:CC:DD:EE:FF.
	 */
	static String findLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// The first non-loopback IPv4 address wins. deviceMac is rebuilt byte by byte,
					// so the bytes {0x0a,0x1b} give "0A:1B". With no hardware address, deviceMac
					// keeps its old value.
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
						byte[] hw = ni.getHardwareAddress();
						for (int i = 0; hw != null && i < hw.length; i++) {
							deviceMac = (i == 0 ? "" : deviceMac + ":") + String.format("%02X", hw[i]);
						}
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached after any exception, so localPrefix stays as it was.
		return null;
	}

	/**
	 * Opens the TCP connection of every layout whose port is a number, off the UI thread.
	 */
	void connectLayouts() {
		final Context context = this;
		new Thread() {
			public void run() {
				for (int h = 0; h < profileNames.size(); h++) {
					// Only layouts whose port field is all digits, and whose socket is missing or
					// closed, are connected. They connect one after another, each taking up to 3
					// s.
					if (devices[h][4] != null && devices[h][4].matches("\\d+") && (sockets[h] == null || sockets[h].isClosed())) {
						connect(context, h);
					}
				}
			}
		}.start();
	}

	void postNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// API 26 and later need a channel. Creating it again with the same id leaves the one
		// already there.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("myav", "MyAV", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "myav");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.myav_logo_noti).setContentTitle("MyAV").setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MyAV.class), 0));
		String[] actions = { "VOLUP", "VOLDOWN", "MUTE", "INPUTTOGGLE", "ALLPOWERON", "ALLPOWEROFF", "MYAVCLOSE" };
		for (int i = 0; i < actions.length; i++) {
			Intent intent = new Intent(this, NoteListener.class).putExtra("do_action", actions[i]);
			// Each action gets its own request code. Extras are not part of PendingIntent
			// matching, so with one shared code FLAG_UPDATE_CURRENT would give every action the
			// last extra.
			builder.addAction(R.drawable.myav_logo_noti, actions[i], PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The fixed id 1 means a later onCreate replaces this notification rather than adding
		// another.
		nm.notify(1, builder.build());
	}

	/**
	 * Builds the main screen: layout tabs, status line, the control area for the current layout,
	 * the pager row and the shortcut bar.
	 */
	void buildScreen() {
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		// Tabs and the pager row are each 7% of the screen height.
		int rowHeight = (int) (screenHeight * 0.07);

		LinearLayout tabs = new LinearLayout(this);
		// These fixed ids serve the RelativeLayout rules below, and other code finds views by
		// them. For example, 50028 is the status line and 50001 is the control area.
		tabs.setId(50002);
		for (int i = 0; i < profileNames.size(); i++) {
			final int layout = i;
			TextView tab = new TextView(this);
			tab.setText(devices[i][1]);
			tab.setTypeface(typeface);
			tab.setPadding(20, 10, 20, 10);
			tab.setTextColor(i == currentLayout ? Color.WHITE : Color.LTGRAY);
			tab.setBackgroundColor(i == currentLayout ? Color.rgb(40, 90, 160) : Color.rgb(50, 50, 50));
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentLayout = layout;
					recreate();
				}
			});
			tabs.addView(tab);
		}
		main.addView(tabs, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

		TextView status = new TextView(this);
		status.setId(50028);
		status.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, 50002);
		main.addView(status, lp);

		// The shortcut bar is added before the pager row because the pager row is placed ABOVE
		// 50004.
		LinearLayout bar = profileNames.isEmpty() ? new LinearLayout(this) : new LightPanelBuilder().buildLightRows(this, this);
		bar.setId(50004);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.addView(bar, lp);

		LinearLayout pagerRow = new LinearLayout(this);
		pagerRow.setId(50110);
		pagerRow.setGravity(Gravity.CENTER);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
		lp.addRule(RelativeLayout.ABOVE, 50004);
		main.addView(pagerRow, lp);

		RelativeLayout control = new RelativeLayout(this);
		control.setId(50001);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, 50028);
		lp.addRule(RelativeLayout.ABOVE, 50110);
		// The control area fills the space between the status line (50028) and the pager row
		// (50110).
		main.addView(control, lp);

		if (profileNames.isEmpty()) {
			status.setText("No layouts");
			return;
		}
		int i = currentLayout;
		// Field 49 is the saved background colour. Color.parseColor throws on text it cannot
		// parse.
		if (devices[i][49] != null) {
			control.setBackgroundColor(Color.parseColor(devices[i][49]));
		}
		// A HUE layout always returns here. Its paged lights and arrows are built only when
		// deviceList exists and field 38 holds a PIN or cookie; otherwise the control area stays
		// empty.
		if ("HUE".equals(devices[i][2])) {
			new LightSync(this, this, i);
			if (SharedState.deviceList != null && devices[i][38] != null) {
				// the shortcut bar again, with the lights as synced
				bar.removeAllViews();
				bar.addView(new LightPanelBuilder().buildLightRows(this, this));
				PagerArrowListener arrows = new PagerArrowListener(this);
				pagerRow.addView(arrow(50113, "GOLEFT-50109", "<", i, arrows));
				TextView label = new TextView(this);
				label.setId(50112);
				label.setTextColor(Color.WHITE);
				pagerRow.addView(label);
				pagerRow.addView(arrow(50114, "GORIGHT-50109", ">", i, arrows));
				control.addView(new LightPanelBuilder().buildPagedLayout(this, this, 50110, screenHeight * 0.67, Color.WHITE));
			}
			return;
		}
		// A layout with both pairing labels and nothing in field 38 shows the pairing form instead
		// of its buttons.
		if (hasButton(i, "PAIRINGSTART") && hasButton(i, "PAIRINGMSG") && devices[i][38] == null) {
			new PairingForm(this, this, i);
			return;
		}
		buildButtonPages(i, control, pagerRow);
	}

	static boolean hasButton(int layout, String name) {
		// Searches the labels (field 2), not the codes.
		for (int x = 0; x < 400; x++) {
			if (name.equals(buttons[layout][2][x])) return true;
		}
		return false;
	}

	/**
	 * Pages the layout's buttons, twelve to a page, and for an AVR layout its inputs below them.
	 */
	void buildButtonPages(final int i, RelativeLayout control, LinearLayout pagerRow) {
		ViewPager pager = new ViewPager(this);
		pager.setId(50109);
		pager.setTag("VIEWERA");
		// The layout index is carried as text, as the arrows carry it too.
		pager.setContentDescription(i + "");
		ViewListPagerAdapter adapter = new ViewListPagerAdapter();
		// Buttons are 28% of the smaller screen side wide and half that high.
		int size = (int) (Math.min(screenWidth, screenHeight) * 0.28);
		LinearLayout page = null;
		LinearLayout row = null;
		int count = 0;
		for (int x = 0; x < 400; x++) {
			// A position with a label but no code in field 0 is left out.
			if (buttons[i][0][x] == null) continue;
			// Twelve buttons to a page and three to a row give four rows of three. With 14
			// buttons, page 2 holds one row of 2.
			if (count % 12 == 0) {
				page = new LinearLayout(this);
				page.setOrientation(LinearLayout.VERTICAL);
				adapter.appendView(page);
			}
			if (count % 3 == 0) {
				row = new LinearLayout(this);
				page.addView(row);
			}
			row.addView(buildButton(i, x), new LinearLayout.LayoutParams(size, (int) (size * 0.5)));
			count++;
		}
		// Inputs go on the last button page, or on a new page when the layout has no buttons. The
		// input equal to currentInput gets the selected colour, green by default.
		if (avrLayout == i && avrInputs != null) {
			LinearLayout inputs = new LinearLayout(this);
			for (int row2 = 0; row2 < 35 && avrInputs[1][row2] != null; row2++) {
				final int input = row2;
				String label = avrInputs[2][row2];
				RelativeLayout view = new InputViewFactory().buildInputView(this, this, "TEXT:" + label, label, 51000 + row2, size / 2, size / 2,
						avrInputs[11][row2] == null ? "#404040" : avrInputs[11][row2],
						avrInputs[1][row2].equals(currentInput) ? (avrInputs[12][row2] == null ? "#00FF00" : avrInputs[12][row2]) : "#000000");
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selectInput(input);
					}
				});
				inputs.addView(view);
			}
			if (page == null) {
				page = new LinearLayout(this);
				page.setOrientation(LinearLayout.VERTICAL);
				adapter.appendView(page);
			}
			page.addView(inputs);
		}
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewerPageListener(this, this));
		control.addView(pager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		PagerArrowListener arrows = new PagerArrowListener(this);
		pagerRow.addView(arrow(50113, "GOLEFT-50109", "<", i, arrows));
		TextView label = new TextView(this);
		label.setId(50112);
		label.setTextColor(Color.WHITE);
		pagerRow.addView(label);
		LinearLayout dots = new LinearLayout(this);
		dots.setId(50115);
		// One white dot per page.
		for (int p = 0; p < adapter.getCount(); p++) {
			LinearLayout dot = new LinearLayout(this);
			dot.setTag("PG");
			dot.setBackgroundColor(Color.WHITE);
			dots.addView(dot, new LinearLayout.LayoutParams((int) (screenWidth * 0.03), (int) (screenHeight * 0.015)));
		}
		pagerRow.addView(dots);
		pagerRow.addView(arrow(50114, "GORIGHT-50109", ">", i, arrows));
		// Field 41 is the saved page. A number past the last page is ignored, and text that is not
		// a number makes parseInt throw.
		int first = devices[i][41] == null ? 0 : Integer.parseInt(devices[i][41]);
		if (first < adapter.getCount()) {
			pager.setCurrentItem(first, false);
		}
		// Shows the page and the page count, such as "2-5".
		label.setText((pager.getCurrentItem() + 1) + "-" + adapter.getCount());
	}

	LinearLayout arrow(int id, String tag, String text, int layout, PagerArrowListener listener) {
		LinearLayout arrow = new LinearLayout(this);
		arrow.setId(id);
		// The tag names a direction and the pager's id 50109. The content description carries the
		// layout index.
		arrow.setTag(tag);
		arrow.setContentDescription(layout + "");
		TextView t = new TextView(this);
		t.setText(text);
		t.setTextColor(Color.WHITE);
		t.setPadding(30, 0, 30, 0);
		arrow.addView(t);
		arrow.setOnClickListener(listener);
		return arrow;
	}

	/**
	 * A button is a RelativeLayout with its label inside, so status updates to its id (learning)
	 * tint and fade it and leave the label.
	 */
	RelativeLayout buildButton(final int i, final int x) {
		RelativeLayout button = new RelativeLayout(this);
		// The id 52000 + position is the viewId that learnIrCode reports to.
		button.setId(52000 + x);
		TextView label = new TextView(this);
		label.setText(buttons[i][2][x]);
		label.setTypeface(typeface);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		button.addView(label, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Uses the file under resourcePath when present, else the bundled asset. Without either,
		// the button has no background.
		Bitmap image = loadBitmap("btn_rectangle0", resourcePath + "images/btn_rectangle0.png");
		if (image != null) {
			BitmapDrawable background = new BitmapDrawable(getResources(), image);
			// loadLayouts sets field 48 to "#FFFFFF" when it is unset, so parseColor always gets a
			// value here. MULTIPLY tints the image by that colour.
			background.setColorFilter(Color.parseColor(devices[i][48]), PorterDuff.Mode.MULTIPLY);
			button.setBackground(background);
		}
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = buttons[i][0][x];
				// Fields 5 and 6 are never null after loadLayouts, so the prefix and suffix join
				// without printing "null".
				CommandSender.sendCommand(MyAV.this, devices[i][5] + code + devices[i][6], i, code, x, v, null);
			}
		});
		if ("IR".equals(devices[i][3])) {
			// Learning by long press is offered only on IR layouts.
			label.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					learnIrCode(i, x, 52000 + x);
					return true;
				}
			});
		}
		return button;
	}

	/**
	 * Learns the code of button x of IR layout i through the first blaster layout: an ORVIBO
	 * blaster reports it through queryStatus, any other through the Broadlink network.
	 */
	void learnIrCode(final int i, final int x, int viewId) {
		int blaster = 999;
		// Picks the first layout whose field 0 is BROADLINK or ORVIBO. With none, a long press
		// does nothing.
		for (int r = 0; r < profileNames.size() && blaster == 999; r++) {
			if ("BROADLINK".equals(devices[r][0]) || "ORVIBO".equals(devices[r][0])) blaster = r;
		}
		if (blaster == 999) return;
		if ("BROADLINK".equals(devices[blaster][0])) {
			new BroadlinkRemote().learnIrCode(this, blaster, i, viewId, x);
			return;
		}
		final int r = blaster;
		new Thread() {
			public void run() {
				updateView("Learning", "#FFFFFF", 50028, 1.0f, false, 0);
				int[] timings = new DeviceUdpClient().queryStatus(r, i);
				// No timings, or fewer than two, show "Error" on the status line and change
				// nothing.
				if (timings == null || timings.length < 2) {
					updateView("Error", "#FF0000", 50028, 1.0f, false, 0);
					return;
				}
				String code = new BroadlinkIrEncoder().encodeTimings(timings);
				// The memory copy changes at once. The UPDATE only changes an existing row, so a
				// button with no matching row keeps the new code until the next loadLayouts.
				buttons[i][0][x] = "IR--1--0--" + code;
				ChannelDatabaseHelper db = new ChannelDatabaseHelper(appContext, "myuserIRDB", null, 1);
				db.getWritableDatabase().execSQL("UPDATE buttons set code=? WHERE COMMAND=? AND codeset=? and make=? AND type=? ",
						new Object[] { code, buttons[i][2][x], devices[i][11], devices[i][0], devices[i][2] });
				db.close();
				updateView("OK", "#00FF00", 50028, 1.0f, false, 0);
			}
		}.start();
	}

	/**
	 * Sends input row's command to the AVR, makes it the current input and moves to the layout
	 * the input is assigned to.
	 */
	void selectInput(int row) {
		String code = avrInputs[1][row];
		// Sent as position 9999 with no view.
		CommandSender.sendCommand(this, devices[avrLayout][5] + code + devices[avrLayout][6], avrLayout, code, 9999, null, null);
		// Set before recreate so that the rebuilt input row highlights this input.
		currentInput = code;
		if (avrInputs[6][row] != null) {
			// The layout index resolved in onCreate. Without one, the screen stays on the current
			// layout.
			currentLayout = Integer.parseInt(avrInputs[6][row]);
		}
		recreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String[] items = { "Button colour", "Background colour", "Discover devices", "Channel logos", "Xfinity login" };
		for (int i = 0; i < items.length; i++) {
			// Item ids are the array indices 0 to 4, and onOptionsItemSelected switches on them.
			menu.add(0, i, i, items[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final RelativeLayout control = (RelativeLayout) findViewById(50001);
		switch (item.getItemId()) {
		case 0:
			control.removeAllViews();
			new ButtonColourActivity().showColourMenu(this, 0, this, control, currentLayout);
			return true;
		case 1:
			new BackgroundColourPage().buildLayout(this, 0, this, control, currentLayout);
			return true;
		case 2:
			// Raising menuDepth makes back recreate the screen. Back sets it to 0, which also
			// stops the refresh below.
			menuDepth++;
			discoveredServices.clear();
			discoveryState = 0;
			discoveryTimeout = 10;
			startService(new Intent(this, MdnsListener.class));
			new MdnsDiscovery().startDiscovery();
			control.removeAllViews();
			final TextView found = new TextView(this);
			found.setTextColor(Color.WHITE);
			control.addView(found);
			found.post(new Runnable() {
				public void run() {
					StringBuilder list = new StringBuilder("Devices found:");
					// Iterates over a copy of the list. Each entry is split on "======", and the
					// last part is shown with part 1: "a======b======c" shows "c  b".
					for (String service : new ArrayList<String>(discoveredServices)) {
						String[] parts = service.split("======");
						list.append("\n").append(parts[parts.length - 1]).append("  ").append(parts.length > 1 ? parts[1] : "");
					}
					found.setText(list);
					// Runs again every second until menuDepth drops to 0.
					if (menuDepth > 0) found.postDelayed(this, 1000);
				}
			});
			return true;
		case 3:
			// The current layout index is passed as text under "prodnum".
			startService(new Intent(this, ResizeChanService.class).putExtra("prodnum", currentLayout + ""));
			return true;
		case 4:
			new XfinityLogin().login(this, this, null, true, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the TCP socket of layout h to devices[h][3] on port devices[h][4], with a reader
	 * thread that keeps the replies.
	 */
	public static void connect(Context context, final int h) {
		try {
			final Socket socket = new Socket();
			// The host is field 3 and the port is field 4, with a 3 s timeout. On failure the
			// exception is printed and sockets[h] keeps its old value.
			socket.connect(new InetSocketAddress(devices[h][3], Integer.parseInt(devices[h][4])), 3000);
			sockets[h] = socket;
			new Thread() {
				public void run() {
					byte[] buffer = new byte[4096];
					try {
						InputStream in = socket.getInputStream();
						int n;
						// Stops when runState is 1 or when read returns -1 (end of stream).
						// ISO-8859-1 maps each byte to one char, so the bytes can be read back
						// unchanged.
						while (SharedState.runState != 1 && (n = in.read(buffer)) > 0) {
							String reply = new String(buffer, 0, n, "ISO-8859-1");
							if (h < 20 && SharedState.replyBuffers[h] != null) {
								SharedState.replyBuffers[h].append(reply);
							}
							if (h < 20) {
								// Holds only the latest chunk, while replyBuffers[h] gathers all
								// of them.
								SharedState.replyKeys[h] = reply;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes "Hx0a1b..." to layout h's socket as the bytes 0x0a 0x1b ...
	 */
	public static void sendHexCommand(String hx, int h) {
		// Drops the two leading characters and all spaces. "Hx0a 1B" becomes "0a1B" and then the
		// bytes 0x0a 0x1b; an odd digit count drops the last digit.
		String hex = hx.substring(2).replace(" ", "");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		try {
			// A missing socket or a write error is caught and printed.
			sockets[h].getOutputStream().write(data);
			sockets[h].getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET (empty body) or POST to url with headers "name,@value%@name,@value"; the reply goes to
	 * layout h's reply buffer.
	 */
	public static void sendHttp(String url, String body, String headers, int h, int LL, String contentType) {
		// A null or empty body means GET, and anything else means POST.
		sendHttpRequest(url, body, headers, h, body == null || body.length() == 0 ? "GET" : "POST", contentType);
	}

	public static void sendHttpPut(String url, String body, String headers, int h, int LL, String contentType) {
		sendHttpRequest(url, body, headers, h, "PUT", contentType);
	}

	static void sendHttpRequest(String url, String body, String headers, int h, String method, String contentType) {
		List<String> headerList = null;
		// An empty string or "NOHEADERS" sends no headers. Otherwise each "%@"-separated entry is
		// passed on as one header.
		if (headers != null && headers.length() > 0 && !headers.equals("NOHEADERS")) {
			headerList = Arrays.asList(headers.split("%@"));
		}
		ArrayList<List<String>> reply = new com.ixveren.myav.http.UrlTextFetcher().fetchBodyAndHeaders(
				body == null || body.length() == 0 ? null : body, url, headerList, contentType, method, null, null);
		// Only the first item of the first list in the reply is kept, and only for layouts 0 to
		// 19.
		if (reply != null && h < 20 && SharedState.replyBuffers[h] != null) {
			SharedState.replyBuffers[h].append(reply.get(0).get(0));
		}
	}

	/**
	 * Sends a wake-on-LAN magic packet for mac on port, to host or else the broadcast address of the
	 * phone's network (localPrefix + "255"; 255.255.255.255 when no network is known).
	 */
	public static void sendWakeOnLan(final String mac, final int port, final String host) {
		new Thread() {
			public void run() {
				try {
					String[] hex = mac.split("[:\\-]");
					// 6 bytes of 0xFF and then the 6 MAC bytes 16 times gives 102 bytes. (i - 6) %
					// 6 cycles through the MAC.
					byte[] packet = new byte[102];
					for (int i = 0; i < 6; i++) packet[i] = (byte) 0xff;
					for (int i = 6; i < 102; i++) packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host != null ? host : localPrefix != null ? localPrefix + "255" : "255.255.255.255"), port));
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Turns each %b64l%X%/b64l% into two length characters followed by the Base64 of X.
	 */
	public static String formatForDevice(String text, int h) {
		if (text == null) return null;
		Matcher m = Pattern.compile("%b64l%(.*?)%/b64l%").matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// The two characters give the Base64 length, high byte first. "hi" becomes "aGk=", so
			// the prefix is chars 0 and 4; a length of 300 gives chars 1 and 44. quoteReplacement
			// keeps a length char that equals '$' or '\' from being read as a group reference.
			String b64 = Base64.encodeToString(m.group(1).getBytes(), Base64.NO_WRAP);
			m.appendReplacement(out, Matcher.quoteReplacement("" + (char) (b64.length() >> 8) + (char) (b64.length() & 0xff) + b64));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Fills <username> and <password> from layout h's credentials, then formats the text.
	 */
	public static String headersWithLogin(String headers, int h) {
		// Field 42 indexes the credential lists. An index past their end leaves the placeholders
		// as they are, and a null credential becomes "null".
		if (devices[h][42] != null) {
			int pos = Integer.parseInt(devices[h][42]);
			if (pos < deviceUsernames.size()) {
				headers = headers.replace("<username>", "" + deviceUsernames.get(pos)).replace("<password>", "" + devicePasswords.get(pos));
			}
		}
		return formatForDevice(headers, h);
	}

	/**
	 * Gives "freq,count,count,..." from a Pronto hex code, for the irda service.
	 */
	public static String toIrdaCode(String pronto) {
		String[] words = pronto.trim().split("\\s+");
		// The frequency is 1000000 / (word 1 × 0.241246). Word 1 "006D" is 109, which gives 38028.
		// Words 0, 2 and 3 are skipped, and each word from index 4 on is written as a decimal
		// count.
		StringBuilder out = new StringBuilder("" + (int) (1000000 / (Integer.parseInt(words[1], 16) * 0.241246)));
		for (int i = 4; i < words.length; i++) {
			out.append(",").append(Integer.parseInt(words[i], 16));
		}
		return out.toString();
	}

	public static String findMatch(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Returns the whole first match, or null when nothing matches.
		return m.find() ? m.group() : null;
	}

	/**
	 * Decodes the file at path; without one, the bundled asset images/name.png.
	 */
	public static Bitmap loadBitmap(String name, String path) {
		// A file at path wins over the asset. Null comes back when the asset is missing or cannot
		// be read.
		if (new File(path).isFile()) {
			return BitmapFactory.decodeFile(path);
		}
		try {
			InputStream in = appContext.getAssets().open("images/" + name + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public static void updateView(String text, String colour, int viewId, float alpha, boolean blinker, int beep) {
		// Packs the update into a Bundle for viewUpdateHandler rather than touching the view. This
		// is how learnIrCode's worker thread reports to the status line.
		Message msg = viewUpdateHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("text", text);
		data.putString("colour", colour);
		data.putInt("viewID", viewId);
		data.putFloat("alpha", alpha);
		data.putBoolean("blinker", blinker);
		data.putInt("beep", beep);
		msg.setData(data);
		viewUpdateHandler.sendMessage(msg);
	}

	public static void showMessage(Context context, String text, boolean longMessage) {
		// The text and length flag go under the keys "mess" and "longmess", which MessageHandler
		// reads.
		Message msg = messageHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("mess", text);
		data.putBoolean("longmess", longMessage);
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}
}
