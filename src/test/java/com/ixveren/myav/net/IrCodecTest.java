/*
 * Checks edge values of three IR encoders on short hex code strings: when a Broadlink duration
 * needs the wide form and how the length is written, the Orvibo 16-bit cap, and the Geeklink
 * one-byte clamp.
 */
package com.ixveren.myav.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The encoders' limits that one code sent through MyAV (IrTest) does not reach.
 */
public class IrCodecTest {

	@Test
	public void encodersKeepByteWidthsAndLimits() {
		// Broadlink: 307 * 0.8333 = 255 stays one byte, 308 gives 256, written 00 + two bytes
		assertEquals("26000700" + "ff" + "000100" + "000d05", BroadlinkRemote.toBroadlinkHex("0000 006d 0001 0000 0133 0134", 1.0));
		// 260 bytes and the marker: the length 0x107 in two bytes, low first
		assertEquals("26000701", BroadlinkRemote.toBroadlinkHex("0000 006d 0082 0000" + " 0060".repeat(260), 1.0).substring(0, 8));
		// Orvibo: 1 * 24.8 * 2 = 49 little-endian; 0a00 * 24.8 * 2 is over 0xffff and capped
		assertEquals("3100" + "ffff", DeviceUdpClient.scaleLevels("0000 006d 0001 0000 0001 0a00", 2.0));
		// Geeklink: 0xa3 * 25/16 = 254 fits, 0xa4 gives 256 and is clamped
		assertEquals("feff", GeeklinkUdpSender.toScaledHex("0000 006d 0001 0000 00a3 00a4"));
	}
}
