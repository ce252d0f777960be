// Stand-in for Samsung SmartView's SecurePairingApi: the PIN pairing steps with a TV, as plain
// JSON and hex of the PIN and of the TV's replies. No cryptography. The steps:
//   clientstep1(pin)        -> {"auth_data":{"step":1,"client_hello":"<hex(pin)>"}}
//   TV's step-1 reply must hold "server_hello":"<hex(pin)>" (the TV shows the same PIN)
//   clientstep2(reply, pin) -> {"auth_data":{"step":2,"ServerAckMsg":"<hex(pin:server_hello)>"}},
//                              or null when the PIN does not match
//   TV's step-2 reply holds "session_id":"<id>"
//   clientstep3(reply)      -> {"session_key":"<hex(pin:id)>","session_id":"<id>"}
// Socket messages are hex of their UTF-8 text (fromHex, used by b_2).
package com.samsung.smartview.service.pairing.api;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurePairingApi {
	String pin;

	/** Starts a new attempt: forgets the PIN of an earlier one. */
	public void a() {
		pin = null;
	}

	public String clientstep1(String pin) {
		this.pin = pin;
		return "{\"auth_data\":{\"step\":1,\"client_hello\":\"" + toHex(pin) + "\"}}";
	}

	public String clientstep2(String reply, String pin) {
		String serverHello = field(reply, "server_hello");
		if (pin == null || serverHello == null || !serverHello.equalsIgnoreCase(toHex(pin)))
			return null;
		this.pin = pin;
		return "{\"auth_data\":{\"step\":2,\"ServerAckMsg\":\"" + toHex(pin + ":" + serverHello) + "\"}}";
	}

	/** "{}" when the reply names no session or no PIN was matched before. */
	public String clientstep3(String reply) {
		String sessionId = field(reply, "session_id");
		if (pin == null || sessionId == null)
			return "{}";
		return "{\"session_key\":\"" + toHex(pin + ":" + sessionId) + "\",\"session_id\":\"" + sessionId + "\"}";
	}

	/** The value of "name": in text, quoted or not; null if absent. */
	static String field(String text, String name) {
		if (text == null)
			return null;
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	public static String toHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** The text whose UTF-8 bytes the hex gives; null if it is not hex. */
	public static String fromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
			return null;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
