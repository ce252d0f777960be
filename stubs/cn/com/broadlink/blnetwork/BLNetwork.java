// Stand-in for Broadlink's BLNetwork library: no RM device is reached. a(json) takes a command
// ({"command":"device_add"|"rm2_send"|"rm2_study"|"rm2_code","mac":...}) and replies in JSON
// {"code":0,"msg":"success"} (rm2_code adds "data"), or a negative code and the error in "msg".
// It keeps the devices added, records each code sent (sent, for tests), and learns a code only
// after rm2_study and once a test has given one (giveLearnedCode).
package cn.com.broadlink.blnetwork;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BLNetwork {
	/** Each code delivered by rm2_send: {mac, data}, in order. */
	public static final List<String[]> sent = new CopyOnWriteArrayList<String[]>();
	static final Map<String, String> pendingCodes = new HashMap<String, String>();
	static BLNetwork instance;

	final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	final Set<String> studying = new HashSet<String>();

	public static synchronized BLNetwork a(Context context) {
		if (instance == null)
			instance = new BLNetwork();
		return instance;
	}

	/** Test hook: the device at mac sees this IR code (hex data) while it is learning. */
	public static synchronized void giveLearnedCode(String mac, String data) {
		pendingCodes.put(mac, data);
	}

	/** Test hook: forgets the devices, the sends and the codes given. */
	public static synchronized void reset() {
		instance = null;
		sent.clear();
		pendingCodes.clear();
	}

	public String a(String json) {
		synchronized (BLNetwork.class) {
			JSONObject request;
			try {
				request = new JSONObject(json);
			} catch (JSONException e) {
				return reply(-1, "json error", null);
			}
			String command = request.optString("command");
			String mac = request.optString("mac");
			if (command.equals("device_add")) {
				if (mac.length() == 0)
					return reply(-1, "mac missing", null);
				devices.put(mac, request);
				return reply(0, "success", null);
			}
			if (!command.equals("rm2_send") && !command.equals("rm2_study") && !command.equals("rm2_code"))
				return reply(-2, "unknown command", null);
			if (!devices.containsKey(mac))
				return reply(-3, "this device not exist", null);
			if (command.equals("rm2_send")) {
				String data = request.optString("data");
				if (data.length() == 0)
					return reply(-1, "data missing", null);
				sent.add(new String[] { mac, data });
				return reply(0, "success", null);
			}
			if (command.equals("rm2_study")) {
				studying.add(mac);
				return reply(0, "success", null);
			}
			String code = studying.contains(mac) ? pendingCodes.remove(mac) : null;
			if (code == null)
				return reply(-4, "check data failed", null);
			studying.remove(mac);
			return reply(0, "success", code);
		}
	}

	static String reply(int code, String msg, String data) {
		try {
			JSONObject reply = new JSONObject().put("code", code).put("msg", msg);
			if (data != null)
				reply.put("data", data);
			return reply.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
