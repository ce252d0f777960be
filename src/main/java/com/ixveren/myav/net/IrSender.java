/*
 * Parses the code into a repeat count, a delay and Pronto text. It then walks MyAV.devices in
 * order on a new thread and hands the code to the sender for the first row whose make is a known
 * blaster, passing that row's index on as the blaster to use. Only when no row matches and
 * MyAV.hasConsumerIr is set does the phone's own emitter send it.
 */
package com.ixveren.myav.net;

import android.content.Context;
import android.view.View;

import com.ixveren.myav.MyAV;

/**
 * Sends an "IR--repeats--delay--pronto" code through the first IR blaster layout, or through the
 * phone's own emitter when no blaster layout exists.
 */
public class IrSender {

	/**
	 * One instance, so its sequence number grows from send to send.
	 */
	private static final IrRawCommandSender globalCache = new IrRawCommandSender();

	/**
	 * parts is the code split on "--": parts[1] the repeat count, parts[2] the delay in ms after
	 * each send, parts[3] the Pronto hex. layout is the pressed button's layout, whose timing
	 * factor (devices[layout][38]) applies when it is an IR layout; the senders skip it for 999.
	 * codeSet (callers pass 999), position and view are not needed to send. Returns at once; the
	 * send runs on its own thread.
	 */
	public static void send(final Context context, String[] parts, final int layout, final int position, final int codeSet, View view) {
		// parseInt runs on the caller's thread, so a malformed count or delay throws there before
		// any thread starts. "IR--3--100--<pronto>" gives repeats 3 and delay 100.
		final int repeats = Integer.parseInt(parts[1].trim());
		final int delay = Integer.parseInt(parts[2].trim());
		final String pronto = parts[3].trim();
		new Thread() {
			public void run() {
				sendToBlaster();
			}

			private void sendToBlaster() {
				// Rows with a null make are unused and skipped.
				for (int r = 0; r < MyAV.devices.length; r++) {
					String make = MyAV.devices[r][0];
					if (make == null)
						continue;
					if (make.equals("BROADLINK")) {
						BroadlinkRemote remote = new BroadlinkRemote();
						// For BROADLINK and GLOBALCACHE the repeats happen here, with a pause
						// after each send including the last. The other senders receive repeats
						// and delay themselves.
						for (int i = 0; i < repeats; i++) {
							remote.sendIrCode(context, r, layout, pronto);
							pause(delay);
						}
						// Returning after the first matching row means a second blaster row is
						// never used and the phone's emitter is not tried.
						return;
					}
					if (make.equals("GEEKLINK")) {
						new GeeklinkUdpSender().sendIrData(repeats, delay, pronto, r);
						return;
					}
					if (make.equals("ORVIBO")) {
						new DeviceUdpClient().sendRepeatedCommand(repeats, delay, pronto, r, layout);
						return;
					}
					if (make.equals("GLOBALCACHE")) {
						// sendRawCommand puts its fifth argument in the connector place ("sendir,1:1"),
						// so each repeat is a command of its own to connector 1.
						for (int i = 0; i < repeats; i++) {
							globalCache.sendRawCommand(context, 1, 1, pronto, 1, r);
							pause(delay);
						}
						return;
					}
					if (make.equals("IRUDP")) {
						new UdpIrSender().sendIrUdp(repeats, delay, pronto, r);
						return;
					}
				}
				if (MyAV.hasConsumerIr) {
					new ConsumerIrTransmitter().transmitIr(context, repeats, delay, pronto, layout);
				}
			}

			private void pause(int ms) {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
