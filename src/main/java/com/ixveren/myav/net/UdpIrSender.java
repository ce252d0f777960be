/*
 * Converts a pronto code into a text command that starts with "K" and sends it as one ISO-8859-1
 * UDP datagram. It goes from local port 38999 to port 65432 at the address in column 3 of the
 * device's MyAV.devices row. convertPronto does the conversion through codeBuffer into padded hex
 * words. sendIrUdp adds a repeat suffix when more than one repeat is asked for, then sends on a
 * new thread.
 */
package com.ixveren.myav.net;

import com.ixveren.myav.MyAV;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

public class UdpIrSender {
    public static boolean sending = false;
    /**
     * Shared scratch space for the parsed words of every call; a code with more than 512 words
     * makes convertPronto fail and return an empty string.
     */
    private static int[] codeBuffer = new int[512];

    private static String formatHex(Integer num) {
        String result;
        if (num != null) {
            result = padHex4(Integer.toHexString(num.intValue()));
        } else {
            result = "null ";
        }
        return result;
    }

    /**
     * Reads four-character words placed five characters apart, so the words must be separated by
     * exactly one character. Any exception, such as bad hex, a zero frequency word or a burst
     * count larger than the code holds, makes the method return "".
     */
    private static String convertPronto(String str) {
        String trim = str.trim();
        int length = trim.length();
        boolean failed = true;
        try {
            for (int i = 0; i < 255; i++) {
                codeBuffer[i] = 0;
            }
            int count = 0;
            int position = 0;
            while (position < length) {
                String substring = trim.substring(position, position + 4);
                codeBuffer[count] = Integer.parseInt(substring, 16);
                position += 5;
                count++;
            }
            int pairCount = count / 2;
            // "006d" (109) gives 4145 / 109 = 38 kHz. The unit below is then 1000 / 38 = 26, so
            // each burst word is multiplied by 26.
            int carrierKhz = 4145 / codeBuffer[1];
            int burstCount = codeBuffer[2];
            if (burstCount == 0) {
                burstCount = codeBuffer[3];
            }
            Integer[] numArr = new Integer[count];
            for (int i = 0; i < count; i++) {
                numArr[i] = new Integer(0);
            }
            // The first word packs the carrier into the high byte and the burst count into the low
            // byte; 38 kHz with 34 bursts gives 38 × 256 + 34 = 9762, written "2622".
            numArr[0] = new Integer((carrierKhz * 256) + burstCount);
            int unit = 1000 / carrierKhz;
            numArr[1] = codeBuffer[4] * unit;
            numArr[2] = codeBuffer[5] * unit;
            int remaining = burstCount - 1;
            int index;
            for (index = 0; index < remaining * 2; index++) {
                numArr[index + 3] = new Integer(codeBuffer[index + 6] * unit);
            }
            // The last slot written, index burstCount × 2 + 2, holds the final off time, which is
            // replaced by 8192 ("2000"). The output therefore has 1 + 2 × burstCount words.
            index += 2;
            numArr[index] = new Integer(8192);
            trim = "";
            for (int i = 0; i < remaining * 2 + 3; i++) {
                trim = trim + formatHex(numArr[i]) + " ";
            }
            failed = false;
        } catch (Exception ignored) {
        }
        return failed ? "" : "K " + trim.trim();
    }

    private static String padHex4(String str) {
        while (str.length() < 4) {
            str = "0" + str;
        }
        return str.toUpperCase(Locale.US);
    }

    public void sendIrUdp(int repeatCount, int delay , String str, final int index) {
        String command = convertPronto(str);
        if (command.length() == 0) {
            return;
        }
        if (repeatCount > 1) {
            // The delay is multiplied by 1000 and written as hex padded to four digits, and longer
            // values keep all their digits. For example, delay 2 with repeatCount 3 adds " 00 07d0
            // 3", with the count staying decimal.
            String hexString = Integer.toHexString(delay * 1000);
            if (hexString.length() == 3) {
                hexString = "0" + hexString;
            }
            if (hexString.length() == 2) {
                hexString = "00" + hexString;
            }
            if (hexString.length() == 1) {
                hexString = "000" + hexString;
            }
            command = command + " 00 " + hexString + " " + repeatCount;
        }
        final String finalCommand = command;
        Thread bThread = new Thread() {
            public void run() {
                // Every call binds port 38999 anew, so a call that starts while another still
                // holds the port gets a SocketException and sends nothing.
                sending = true;
                try {
                    DatagramSocket datagramSocket = new DatagramSocket(38999);
                    try {
                        InetAddress byName = InetAddress.getByName(MyAV.devices[index][3]);
                        byte[] bytes = finalCommand.getBytes("ISO-8859-1");
                        datagramSocket.send(new DatagramPacket(bytes, bytes.length, byName, 65432));
                        sending = false;
                    } finally {
                        datagramSocket.close();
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
            }
        };
        bThread.start();
    }
}
