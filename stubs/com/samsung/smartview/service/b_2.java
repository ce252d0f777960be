// Stand-in for Samsung SmartView's message decoder: a TV socket message is hex of its UTF-8 text
// (no cryptography, so the pairing session is not needed to read it).
package com.samsung.smartview.service;

import com.samsung.smartview.service.pairing.api.SecurePairingApi;

public class b_2 {
	public b_2(SecurePairingApi pairingApi) {
	}

	/** The decoded text, or "" when the message is not hex. */
	public String a(String message) {
		String text = SecurePairingApi.fromHex(message);
		return text == null ? "" : text;
	}
}
