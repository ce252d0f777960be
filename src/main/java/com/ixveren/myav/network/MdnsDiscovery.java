/*
 * Sends a rotating set of three mDNS queries to the multicast group from one background thread,
 * one every 1.5 seconds, over the socket held in SharedState. MyAV.discoveryState and
 * MyAV.discoveryTimeout steer the loop. It idles while the state is nonzero or no socket exists,
 * and it ends when the state is 10 or the timeout reaches 999. Once the elapsed time passes the
 * timeout in seconds, it sets the timeout to 1000 and stops. The static running flag makes a
 * second call do nothing while a worker is active.
 */
package com.ixveren.myav.network;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

public class MdnsDiscovery {

    /**
     * Static, so it is shared by every instance; startDiscovery sets it as it starts the worker
     * thread, and the thread clears it when it ends.
     */
    public static boolean running = false;
    /**
     * Incremented once per query sent, after the pause that follows the send.
     */
    int queryCount = 0;

    InetAddress multicastGroup;

    /**
     * Each pair of hex digits becomes one byte, so "0c5f" gives 0x0c then 0x5f. The length is
     * halved with integer division, so an odd trailing digit is dropped. A pair that is not hex
     * makes Integer.parseInt throw NumberFormatException.
     */
    protected static byte[] hexToBytes(String hexText) {
        int hexLen = (hexText.length() / 2);
        byte[] dataMsg = new byte[hexLen];
        int start = 0;
        int end = 2;
        for (int i = 0; i < hexLen; i++) {
            dataMsg[i] = (byte) Integer.parseInt(hexText.substring(start, end), 16);
            start += 2;
            end += 2;
        }
        return dataMsg;
    }

    public void startDiscovery() {
        // A call made while a worker is running returns without starting another thread.
        if (running == false) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // A half-second delay before the first action; an interruption is only
                        // printed, and the thread carries on.
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // The name is a literal IPv4 address, so getByName parses it without a DNS
                        // lookup.
                        multicastGroup = InetAddress.getByName("224.0.0.251");
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    try {

                        // mDNS query packets, sent in turn
                        byte[] discoverQueryMessage1 = hexToBytes("000000000001000000000000"
                                + "0c5f7469766f2d72656d6f7465045f746370056c6f63616c00"
                                + "000c0001");
                        byte[] discoverQueryMessage2 = hexToBytes("000000000001000000000000"
                                + "095f7365727669636573075f646e732d7364045f756470056c6f63616c00"
                                + "000c0001");
                        byte[] discoverQueryMessage3 = hexToBytes("000000000001000000000000"
                                + "0c5f776f726b73746174696f6e045f746370056c6f63616c00"
                                + "000c0001");

                        // Assigned only here, so the timeout check measures time since the loop
                        // began, not since any reply.
                        long lastReceivedTimeMilliseconds = new Date().getTime();
                        int currentQuery = 0;
                        // The loop ends when discoveryState is 10, or when discoveryTimeout is 999
                        // or more, which includes the 1000 this thread sets on timeout.
                        while (MyAV.discoveryState != 10 && MyAV.discoveryTimeout < 999) {

                            // While discovery is in another state or no socket exists, the loop
                            // only waits a second per pass. currentQuery keeps its value, but the
                            // clock keeps running toward the timeout.
                            if (MyAV.discoveryState != 0 || SharedState.multicastSocket == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // The options are applied again on every sending pass; a
                                // time-to-live of 2 limits how many router hops the multicast
                                // packets can cross.
                                SharedState.multicastSocket.setBroadcast(true);
                                SharedState.multicastSocket.setLoopbackMode(false);
                                SharedState.multicastSocket.setTrafficClass(0x20);
                                SharedState.multicastSocket.setTimeToLive(2);
                                SharedState.multicastSocket.setReuseAddress(true);

                                DatagramPacket query = null;

                                // currentQuery cycles 0, 1, 2, choosing which of the three
                                // messages goes out on this pass.
                                if (currentQuery == 0) {
                                    query = new DatagramPacket(discoverQueryMessage1, discoverQueryMessage1.length, multicastGroup, 5353);
                                }

                                if (currentQuery == 1) {
                                    query = new DatagramPacket(discoverQueryMessage2, discoverQueryMessage2.length, multicastGroup, 5353);
                                }

                                if (currentQuery == 2) {
                                    query = new DatagramPacket(discoverQueryMessage3, discoverQueryMessage3.length, multicastGroup, 5353);
                                }

                                // The send happens before the timeout check, so the pass that hits
                                // the timeout still sends its query.
                                SharedState.multicastSocket.send(query);
                                long checkTime = new Date().getTime();
                                // A timeout of 1 switches the check off. With a timeout of 30, the
                                // loop breaks on the first pass more than 30000 ms after the
                                // start, and sets 1000 so the loop condition also reads as
                                // finished.
                                if ((MyAV.discoveryTimeout != 1) && (checkTime - lastReceivedTimeMilliseconds > (MyAV.discoveryTimeout * 1000))) {
                                    MyAV.discoveryTimeout = 1000;
                                    break;
                                }
                                Thread.sleep(1500);
                                queryCount++;

                                currentQuery++;
                                // Wraps after the third message, so the order repeats 1, 2, 3, 1,
                                // and so on.
                                if (currentQuery == 3) {
                                    currentQuery = 0;
                                }

                            }

                        }

                    } catch (SocketException sockException) {
                        // A socket error ends the loop; it is printed to standard error, and the
                        // flag below is still cleared.
                        System.err.println(sockException);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Cleared after the loop ends or one of the caught exceptions, so a later
                    // startDiscovery can start a fresh thread.
                    running = false;
                }
            }).start();
        } // if running == false

    }

}
