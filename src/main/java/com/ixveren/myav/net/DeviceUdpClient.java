package com.ixveren.myav.net;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DeviceUdpClient {

	public static boolean busy = false;
	public static String clientId = "a2abec0b";
	public static int sequence = 0;
	public static int altSequence = 122;

	/**
	 * Pads to four hex digits and, with swapBytes, puts the low byte first: 0x1a3 gives "01a3",
	 * swapped "a301".
	 */
	protected static String toHexWord(int value, boolean swapBytes) {
		String resultString = Integer.toHexString(value);
		if (resultString.length() == 3) {
			resultString = "0" + resultString;
		}
		if (resultString.length() == 2) {
			resultString = "00" + resultString;
		}
		if (resultString.length() == 1) {
			resultString = "000" + resultString;
		}
		if (swapBytes) {
			resultString = resultString.substring(2, 4)
					+ resultString.substring(0, 2);
		}
		return resultString;
	}

	protected static String scaleLevels(String levels, double ratio) {
		// Scale the IR levels by 24.8 and the IR modifier
		String[] levelArray = levels.split(" ");
		String outputLevels = "";
		int levelValue;
		for (int i = 4; i < levelArray.length; i++) {
			// Fields from the fifth onward are hex levels; "0a" (10) becomes 248 (0xf8) at ratio
			// 1, written "f800". Results are capped at 0xffff.
			levelValue = (int) ((Integer.parseInt(levelArray[i], 16) * 24.8) * ratio);
			if (levelValue > 0xffff) {
				levelValue = 0xffff;
			}
			outputLevels = outputLevels + toHexWord(levelValue, true);
		}
		return outputLevels;
	}

	protected static byte[] hexToBytes(String hexData) {
		String w;
		byte[] bytes = new byte[hexData.length() / 2];
		int x, y;
		int j = 0;
		int k = 2;
		// Two hex characters per byte; a trailing odd character is ignored, and values above 0x7f
		// become negative bytes.
		for (int i = 0; i < bytes.length; i++) {
			w = hexData.substring(j, k);
			x = Integer.parseInt(w, 16);
			bytes[i] = (byte) x;
			j = j + 2;
			k = k + 2;
		}
		return bytes;
	}

	public void sendRepeatedCommand(final int repeats, final int holdTime,
			final String hexCode, final int rowNumber, final int tableRow) {
		(new Thread() {
			@Override
			public void run() {
				// If queue is not busy, set busy flag
				if (!busy) {
					busy = true;
					// Create repeat, device (MAC with colons removed),
					// client (Hex) and sequence codes

					// Remove colons from MAC address
					String mac = MyAV.devices[rowNumber][31].replace(":", "");
					// Get Client hex code
					String client = MyAV.devices[rowNumber][23];
					byte[] discovery;
					double modifier = 1;

					// A tableRow of 999 skips the IR lookup, so the modifier stays 1.
					if (tableRow != 999) {
						if (MyAV.devices[tableRow][3] != null) { // Check to see if
																// we have an IR
																// code entered
							if (MyAV.devices[tableRow][3].equals("IR")) {
								// Get IR modifier
								modifier = Double
										.parseDouble(MyAV.devices[tableRow][38]);
							}
						}
					}

					// Adjust hold time
					int sendTime = 0;
					// A positive hold gets an extra 100 ms between repeats; zero hold sends
					// repeats back to back.
					if (holdTime > 0) {
						sendTime = 100;
					}
					sendTime = sendTime + holdTime;

					// Construct discovery packet
					discovery = hexToBytes("6864001e636c" + mac
							+ "202020202020" + client + "202020202020");

					if (SharedState.searchSocket == null) {
						try {
							// Create datagram socket for discovery
							SharedState.searchSocket = new DatagramSocket(null);
							// Port 10000 on all local interfaces
							InetSocketAddress isa = new InetSocketAddress(10000);
							// Set datagram socket options
							SharedState.searchSocket.setReuseAddress(true);
							SharedState.searchSocket.setBroadcast(true);
							// Bind datagram socket to port 10000
							SharedState.searchSocket.bind(isa);
						} catch (SocketException e) {
							e.printStackTrace();
						}
					}
					try {
						InetAddress targetAddress = InetAddress
								.getByName(MyAV.devices[rowNumber][3]);
						// Add modifier to hexCode
						String scaledCode = scaleLevels(hexCode, modifier)
								+ "0000";
						DatagramPacket packet = new DatagramPacket(discovery,
								discovery.length, targetAddress, 10000);
						// Discovery is sent once before the repeated command packets.
						SharedState.searchSocket.send(packet);
						int doubleWordLength;
						String repeat, sequenceHex, saSequence;
						for (int count = 0; count < repeats; count++) {
							sequence++;
							altSequence++;
							// sequence cycles 1 to 254 and altSequence 2 to 254; both are padded
							// to two hex digits.
							if (sequence == 255) {
								sequence = 1;
							}
							if (altSequence == 255) {
								altSequence = 2;
							}
							sequenceHex = Integer.toHexString(sequence);
							saSequence = Integer.toHexString(altSequence);
							if (sequenceHex.length() == 1) {
								sequenceHex = "0" + sequenceHex;
							}
							if (saSequence.length() == 1) {
								saSequence = "0" + saSequence;
							}
							// Get length in bytes
							doubleWordLength = scaledCode.length() / 2;
							repeat = toHexWord(doubleWordLength + 16, true)
									+ "00000000"
									+ toHexWord(doubleWordLength + 16, true)
									+ "0000000000000000" + toHexWord(doubleWordLength, true)
									+ scaledCode;
							// The total length word is written high byte first (no swap), unlike
							// the inner little-endian words, and counts 42 bytes beyond the
							// payload.
							discovery = hexToBytes("6864"
									+ toHexWord(doubleWordLength + 42, false)
									+ "6963" + mac + "202020202020" + clientId
									+ sequenceHex + saSequence + repeat);
							packet = new DatagramPacket(discovery,
									discovery.length, targetAddress, 10000);
							SharedState.searchSocket.send(packet);
							// Delay until next repeat
							try {
								Thread.sleep(sendTime);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						// Close datagram socket
						if (SharedState.searchSocket != null) {
							SharedState.searchSocket.close();
							SharedState.searchSocket = null;
						}
					} catch (SocketException e) {
						busy = false;
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						busy = false;
						e.printStackTrace();
					} catch (UnknownHostException e) {
						busy = false;
						e.printStackTrace();
					} catch (IOException e) {
						busy = false;
						e.printStackTrace();
					}
					// Clear busy flag
					busy = false;
				}
			}
		}).start();
	}

	public int[] queryStatus(int rowNumber, int tableRow) {
		int[] network = new int[1];
		// If queue is not busy, set busy flag
		if (!busy) {
			busy = true;
			// Create device (MAC with colons removed) and client (Hex) codes

			// Remove colons from MAC address
			String mac = MyAV.devices[rowNumber][31].replace(":", "");
			// Get Client hex code
			String client = MyAV.devices[rowNumber][23];
			byte[] discovery, getNetwork;
			double modifier = 1;

			if (tableRow != 999) {
				if (MyAV.devices[tableRow][3] != null) { // Check to see if we have
														// an IR code entered
					if (MyAV.devices[tableRow][3].equals("IR")) {
						// Get IR modifier
						modifier = Double.parseDouble(MyAV.devices[tableRow][38]);
					}
				}
			}

			// Construct discovery packet
			discovery = hexToBytes("6864001e636c" + mac + "202020202020" + client
					+ "202020202020");
			// Construct get network packet
			getNetwork = hexToBytes("686400186c73" + mac
					+ "202020202020010000000000");

			if (SharedState.searchSocket == null) {
				try {
					// Bind datagram socket to all local interfaces on port 10000
					// for discovery and status response
					SharedState.searchSocket = new DatagramSocket(10000);
				} catch (SocketException e) {
					e.printStackTrace();
					busy = false;
					return network;
				}
			}
			try {
				InetAddress targetAddress = InetAddress
						.getByName(MyAV.devices[rowNumber][3]);
				DatagramPacket packet = new DatagramPacket(discovery,
						discovery.length, targetAddress, 10000);
				SharedState.searchSocket.send(packet);
				// Delay and then send get network packet
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				packet = new DatagramPacket(getNetwork, getNetwork.length,
						targetAddress, 10000);
				SharedState.searchSocket.send(packet);
				// Close datagram socket
				if (SharedState.searchSocket != null) {
					SharedState.searchSocket.close();
					SharedState.searchSocket = null;
				}
				// Open datagram socket and get response from host - with timeout
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				// The socket is closed after sending and rebound on port 10000 after the 500 ms
				// wait, so the reply is read on a fresh socket.
				try {
					// Bind datagram socket to all local interfaces on port
					// 10000
					SharedState.searchSocket = new DatagramSocket(10000);
				} catch (SocketException f) {
					f.printStackTrace();
					busy = false;
					return network;
				}
				byte[] inbuffer = new byte[512]; // Set length of receive
													// packet
				DatagramPacket inpacket = new DatagramPacket(inbuffer,
						inbuffer.length, targetAddress, 10000);
				// Set length of receive packet (and the packet's possible
				// maximum length)
				SharedState.searchSocket.setReceiveBufferSize(512);
				// Wait for response from host
				StringBuilder dataPacketString = new StringBuilder();
				// Receive blocks up to 10 seconds; a timeout is caught as an IOException and the
				// default array is returned.
				SharedState.searchSocket.setSoTimeout(10000); // 10 sec timeout
				SharedState.searchSocket.receive(inpacket);

				// Response type
				byte b1 = inbuffer[23];

				if (b1 == 2) {
					byte b2 = inbuffer[24];
					int ps = 0xff & b2; // Variable value is treated as an
										// unsigned byte
					int p = (ps / 2) - 7;
					if (p > 0) {
						network = new int[p];
						network[0] = 38000; // Frequency - default
						int n = 1;
						int i = 42; // Start at beginning of data
						// Each pass reads two bytes little-endian and stops at the length byte's
						// end, when the array is full, or at the buffer's end; for bytes 0x2c
						// 0x01, "01" + "2c" gives 300.
						while (i < 24 + (ps) && n < network.length
								&& i + 1 < inbuffer.length) {
							byte b3 = inbuffer[i];
							byte b4 = inbuffer[i + 1];
							// Both bytes as unsigned hex strings; the value is
							// stored little-endian
							String lowHex = Integer.toHexString(0xff & b3);
							String highHex = Integer.toHexString(0xff & b4);
							if (lowHex.length() == 1) {
								lowHex = "0" + lowHex;
							}
							if (highHex.length() == 1) {
								highHex = "0" + highHex;
							}
							String value = highHex + lowHex;
							network[n] = Integer.parseInt(value, 16);
							i = i + 2;
							n++;
						}
					}
				} else {
					// Any other reply type is returned as its signed byte value in slot 0.
					network[0] = b1;
				}

				// Close datagram socket
				if (SharedState.searchSocket != null) {
					SharedState.searchSocket.close();
					SharedState.searchSocket = null;
				}
			} catch (SocketException e) {
				busy = false;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				busy = false;
				e.printStackTrace();
			} catch (UnknownHostException e) {
				busy = false;
				e.printStackTrace();
			} catch (IOException e) {
				busy = false;
				e.printStackTrace();
			}
			// Clear busy flag
			busy = false;
		}
		return network;
	}

}
