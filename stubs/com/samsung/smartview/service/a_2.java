// Stand-in for Samsung SmartView's pairing-data helper: keeps one attempt's IP, PIN and the TV's
// step-1 reply in a Bundle and works out from them the step-2 message and whether the PIN matched
// (the same plain steps as SecurePairingApi; no cryptography).
package com.samsung.smartview.service;

import android.os.Bundle;

import com.samsung.smartview.service.pairing.api.SecurePairingApi;

public class a_2 {
	public static void a(Bundle bundle, String ip) {
		bundle.putString("ip", ip);
	}

	public static void c(Bundle bundle, String pin) {
		bundle.putString("pin", pin);
	}

	public static void b(Bundle bundle, String reply) {
		bundle.putString("reply", reply);
	}

	/** "step2": the step-2 message for the kept PIN and reply, or null if they do not match. */
	public static void a(Bundle bundle) {
		String reply = bundle.getString("reply");
		String step2 = reply == null ? null : new SecurePairingApi().clientstep2(reply.replace("\\", ""), bundle.getString("pin"));
		bundle.putString("step2", step2);
	}

	/** "paired": whether a(Bundle) found the PIN matched. */
	public static void b(Bundle bundle) {
		bundle.putBoolean("paired", bundle.getString("step2") != null);
	}
}
