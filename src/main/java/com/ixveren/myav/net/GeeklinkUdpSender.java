/*
 * Sends a pronto IR code as one UDP datagram to port 9001 at the address in column 3 of the
 * device's MyAV.devices row. toScaledHex turns the burst durations into one byte each, and those
 * bytes go behind a fixed seven-byte command prefix. buildPacket then frames the result with an ff
 * ee header and a trailer of a checksum plus ef fe. The datagram goes out from a socket bound to
 * local port 9100 and kept in SharedState.replySocket. The static sending flag makes a call that
 * arrives during a send return without sending.
 */
package com.ixveren.myav.net;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class GeeklinkUdpSender {

    public static boolean sending = false;

    public static String key="a2abec0b";
    public static int counter=0;
    public static int defaultValue=122;

    /**
     * Adds the first len bytes as unsigned values in an 8-bit sum that wraps, so d1 and 71 give
     * 0x142, kept as 0x42.
     */
    private byte computeChecksum(byte[] packet, int len) {
        byte sum = packet[0];
        for (int i = 1; i < len; ++i) {
            sum = (byte) ((sum & 0xff) + ((packet[i]) & 0xff));
        }
        return sum;
    }

    /**
     * Values above 0xff keep all their digits, so only 0 to 255 yield exactly two digits.
     */
    protected static String toHexByte(int value) {
        String hexString = Integer.toHexString(value);
        String result = hexString.length() == 1 ? "0" + hexString : hexString;
        return result;
    }

    protected static String bytesToHex(byte[] bArr) {
        String result="";
        for (byte value : bArr) {
            // Integer.toHexString sign-extends a negative byte, so 0xef prints as "ffffffef"
            // rather than "ef".
            String hexString = Integer.toHexString(value);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            result = result + hexString;
        }
        return result;
    }

    // hex string to bytes
    protected static byte[] hexToBytes(String str) {
        // Each pair of digits becomes one byte, so "d171" gives 0xd1, 0x71. A trailing odd digit
        // is ignored, and values from 0x80 up are stored as negative bytes.
        int length = str.length() / 2;
        byte[] bArr = new byte[length];
        int start=0;
        int end =2;
        for (int i = 0; i < length; i++) {
            bArr[i] = (byte) Integer.parseInt(str.substring(start, end), 16);
            start+=2;
            end+=2;
        }
        return bArr;
    }

    protected static String toScaledHex(String str) {
        int value;
        String[] split = str.split(" ");
        String result = "";
        for (int i = 4; i < split.length; i++) {
            // Skips the four header words and scales each duration by 25/16 in integer arithmetic,
            // then caps it at 0xff so it fits one byte. "0016" (22) gives 550 / 16 = 34, written
            // "22", and any word from 0x00a4 up gives "ff".
            value = ((Integer.parseInt(split[i], 16) * 25) / 16);
            if(value > 0xff)
                value = 0xff;
            System.out.println("geeklink=== numberr=="+value );
            result = result + toHexByte(value);
        }
        return result;
    }




    private byte[] buildPacket(byte[] signal) {

        // Holds two header bytes, the signal, then three tail bytes; the checksum covers the
        // signal only, not the header.
        byte [] packet = new byte[signal.length + 2 + 3];
        // checksum followed by the end marker
        int length = signal.length;
        byte[] tail = {computeChecksum(signal, length), (byte) 0xef, (byte) 0xfe};
        System.out.println("geeklink==tailr=="+bytesToHex(tail));
        byte[] header = new byte[] {(byte) 0xff, (byte) 0xee };
        //copy header bytes to packet at offset 0
        System.arraycopy(header, 0, packet, 0, header.length);
        //copy signal(payload) bytes to packet at offset equal to header byter length
        System.arraycopy(signal, 0, packet, header.length, signal.length);
        //copy tail bytes to packet at calculated offset
        System.arraycopy(tail, 0, packet, packet.length - tail.length, tail.length);
        return packet;
    }


    public void sendIrData(final int count , final int interval, final String s, final int index) {
        Thread bThread = new Thread() {
            public void run() {
                if (!sending) {
                    System.out.println("geeklink sending=="+"");
                    sending = true;
                    // The socket on port 9100 is created only when none is stored. If binding
                    // fails, the flag is cleared and nothing is sent.
                    if (SharedState.replySocket == null) {
                        try {
                            SharedState.replySocket = new DatagramSocket(9100);
                        } catch (SocketException e) {
                            e.printStackTrace();
                            sending = false;
                            return;
                        }
                    }
                    String mac= MyAV.devices[index][31].replace(":","");
                    String seed = MyAV.devices[index][23];
                    String rawcommand = toScaledHex(s);
                    // The payload is seven fixed bytes, d1 71 00 00 00 00 00, followed by one byte
                    // per scaled duration; the checksum in buildPacket includes those fixed bytes.
                    byte[] commandbyte = hexToBytes("d1710000000000" + rawcommand);
                    byte[] geeklinkcommand = buildPacket(commandbyte);
                String bufferHex="ffeed1710000000000"+toHexByte(rawcommand.length()/2)+"04" +rawcommand+"effe";
                System.out.println("geeklink=="+rawcommand);
                System.out.println("geeklink==buffer=="+"ffeed17100000000002e049c054e005c002e0018001403d404031323240601212212302301123243331250112324333125011232433312501beffe");
                byte[] samplePacket=hexToBytes("ffeed17100000000002e049c054e005c002e0018001403d404031323240601212212302301123243331250112324333125011232433312501beffe");
                       try {
                            InetAddress inetAddress  = InetAddress.getByName(MyAV.devices[index][3]);
                            DatagramPacket dataPacket  = new DatagramPacket(geeklinkcommand, geeklinkcommand.length, inetAddress , 9001);
                           SharedState.replySocket.send(dataPacket);

                            // After a successful send, the socket is closed and cleared so the
                            // next call binds port 9100 again. When send throws, the handlers only
                            // reset the flag, and the open socket stays stored for the next call
                            // to reuse.
                            if (SharedState.replySocket != null) {
                                SharedState.replySocket.close();
                                SharedState.replySocket= null;
                            }
                        } catch (SocketException e) {
                            sending = false;
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            sending = false;
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            sending = false;
                            e.printStackTrace();
                        } catch (IOException e) {
                            sending = false;
                            e.printStackTrace();
                        }


                    sending = false;
                }
            }
        };
        bThread.start();
    }

}
