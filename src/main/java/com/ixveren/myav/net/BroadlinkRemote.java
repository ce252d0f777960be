/*
 * Bridges a Broadlink RM2 device and the app's pronto-style IR codes through JSON commands passed
 * to BLNetwork. Learning runs on a background thread. It puts the device in study mode, polls for
 * a captured code, turns the captured bytes into a timing array, and encodes that with
 * BroadlinkIrEncoder. The result is written into MyAV.buttons and into the buttons table of
 * myuserIRDB, with progress shown through MyAV.updateView. Sending goes the other way: a pronto
 * string is converted to the Broadlink hex form and posted with rm2_send. Both paths share the
 * static network handle, and the static learning flag turns a learn request made during another
 * learn into a no-op.
 */
package com.ixveren.myav.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.ixveren.myav.ChannelDatabaseHelper;
import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;

import java.util.ArrayList;

public class BroadlinkRemote {
    /**
     * Replaced by BLNetwork.a(context) at the start of every learn and every send, so it holds the
     * handle from the latest call.
     */
    public static BLNetwork network;
    public static boolean learning = false;
    /**
     * Pads to an even number of digits, and a four-digit result gets "00" in front. Values 0x100
     * to 0xffff therefore come out as six digits starting with "00", the long-pulse form the
     * learning loop reads back. For example 0x12 gives "12", 0x1a3 gives "0001a3" and 0x12345
     * gives "012345".
     */
    protected static String toPaddedHex(int value, boolean z2) {
        String hexString = Integer.toHexString(value);
        if(hexString.length() == 1 || hexString.length() == 3 || hexString.length() == 5) {
            hexString = "0" + hexString;
        }
        String padded = hexString.length() == 4 ? "00" + hexString : hexString;
        return padded;
    };

    /**
     * Reads a space-separated pronto string and skips its four header words. Each later word is
     * scaled by 0.8333 and by the device factor d, truncated, and written with toPaddedHex. With d
     * = 1, "0016" (22) gives 18.3, so "12", and "0200" (512) gives 426, so "0001aa". Word 1 must
     * still parse as hex even though only the durations reach the result.
     */
    protected static String toBroadlinkHex(String str, double d) {
        String[] split = str.split(" ");
        String data="";
        for(int i = 4; i < split.length; i++) {
            data = data + toPaddedHex((int) (Integer.parseInt(split[i], 16) * 0.8333 * d), false);
        }
        int carrierKhz= (int)(1000000.0 / (Integer.parseInt(split[1], 16) * 0.241246)) / 1000;
        // The 000d05 suffix is the same marker the learning loop searches for when it cuts a
        // learned code out of a reply.
        String payload = data + "000d05";
        // The length counts payload bytes including the marker, in two bytes, low byte first. For
        // example, 100 hex digits give 50 = "3200", so the result starts "26003200".
        return "2600" + DeviceUdpClient.toHexWord(payload.length() / 2, true) + payload;
    };

    /**
     * Returns at once; all device traffic and view updates happen on the started thread. The
     * device's MAC comes from column 31 of its MyAV.devices row.
     */
    public void learnIrCode(final Context context,final int deviceIndex,final int buttonSetIndex,final int viewId, final int buttonIndex) {
        Thread bThread = new Thread() {
            public void run() {
                // A call made while a learn is still polling finds the flag set, and its thread
                // ends without doing anything.
                if (!BroadlinkRemote.learning) {
                    BroadlinkRemote.learning = true;
                    BroadlinkRemote.network = BLNetwork.a(context);
                    MyAV.updateView("Learning", "#FFFFFF", viewId, 1.0f, true,0);
                    MyAV.updateView("Learning", "#FFFFFF", 50028, 1.0f, false,0);
                    String studyCommand = "{\"api_id\":132,\"command\":\"rm2_study\",\"mac\":\"" + MyAV.devices[deviceIndex][31] + "\"}";
                    String studyResponse = BroadlinkRemote.network.a(studyCommand);
                    // The network library does not know the device, so it is added again with the
                    // password and key stored in column 3 as "password----key". The view shows
                    // Learning Failed, and the polling below still runs.
                    if (studyResponse != null && studyResponse.contains("this device not exist")) {
                        String[] split = MyAV.devices[deviceIndex][3].split("----");
                        String addCommand = "{ \"api_id\":12,\"command\":\"device_add\",\"mac\":\"" + MyAV.devices[deviceIndex][31] + "\",\"type\":\"RM2\",\n\"name\":\"Smart Plug\",\"lock\":0, \"password\":" + split[0] + ", \"id\":0,\"subdevice\":0, \"key\":\"" + split[1] + "\"}";
                        BroadlinkRemote.network.a(addCommand);
                        MyAV.updateView("Learning Failed", "#FF0000", 50028, 1.0f, false,0);
                    }
                    // poll the device until a learned code arrives, an error is reported or the attempts run out
                    int attempt = 0;
                    // Only null or "check data failed" replies count as attempts, and the 61st of
                    // them ends the loop with Timeout, after at least 12.2 s at 200 ms per poll. A
                    // runState of 1 stops polling without updating any view.
                    while (true) {
                        if (attempt < 75) {
                            if (SharedState.runState != 1) {
                                String codeRequest = "{\"api_id\":133,\"command\":\"rm2_code\",\"mac\":\"" + MyAV.devices[deviceIndex][31] + "\"}";
                                String codeResponse = BroadlinkRemote.network.a(codeRequest);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // A reply containing -100 is treated as a device error and ends
                                // learning without retrying.
                                if (codeResponse != null && codeResponse.contains("-100")) {
                                    MyAV.updateView("Error", "#FF0000", 50028, 1.0f, false,0);
                                    MyAV.updateView("", "#FFFFFF", viewId, 0.4f, false,0);
                                    MyAV.updateView("", "", 1, 0.4f, false,8);
                                    break;
                                } else if (codeResponse == null || codeResponse.contains("check data failed")) {
                                    int nextAttempt = attempt + 1;
                                    if (nextAttempt > 60) {
                                        MyAV.updateView("Timeout", "#FF0000", 50028, 1.0f, false, 0);
                                        MyAV.updateView("", "#FFFFFF", viewId, 0.4f, false, 0);
                                        MyAV.updateView("", "", 1, 0.4f, false, 8);
                                        break;
                                    }
                                    attempt = nextAttempt;
                                } else {
                                    // Takes the hex between data":" and the 000d05 marker, then
                                    // drops the first 8 digits: the same header layout
                                    // toBroadlinkHex builds ("2600", a two-byte length).
                                    String learnedData = MyAV.findMatch("(?<=data\":\")(.*?(?=000d05))", codeResponse);
                                    // A reply without a learned code, such as another error code,
                                    // ends learning as an error.
                                    if (learnedData == null) {
                                        MyAV.updateView("Error", "#FF0000", 50028, 1.0f, false,0);
                                        MyAV.updateView("", "#FFFFFF", viewId, 0.4f, false,0);
                                        MyAV.updateView("", "", 1, 0.4f, false,8);
                                        break;
                                    }
                                    String substring = learnedData.substring(8, learnedData.length());
                                    ArrayList arrayList = new ArrayList();
                                    // The first timing is a fixed 38000 carrier, which
                                    // encodeTimings turns into the pronto frequency word: 1000000
                                    // / 38000 is 26 in integer division, and 26 × 4.15 truncates
                                    // to 107, giving "006b".
                                    arrayList.add(38000);
                                    int position = 0;
                                    while (position < substring.length()) {
                                        String substring2 = substring.substring(position, position + 2);
                                        // a "00" byte introduces a long pulse stored in the following bytes
                                        if (substring2.equals("00")) {
                                            // Six digits are taken, the 00 byte plus the two bytes
                                            // after it, so "000123" reads as 0x123 = 291.
                                            substring2 = substring.substring(position, position + 6);
                                            position += 6;
                                        } else {
                                            position += 2;
                                        }
                                        // Byte units become timings by multiplying by 30, so "12"
                                        // (18) becomes 540 and "000123" (291) becomes 8730.
                                        // encodeTimings later divides by 25, turning 540 into the
                                        // pronto word "0015".
                                        arrayList.add(Integer.parseInt(substring2, 16) * 30);
                                    }
                                    int[] timings = new int[arrayList.size()];
                                    for (int j = 0; j < arrayList.size(); j++) {
                                        timings[j] = ((Integer) arrayList.get(j)).intValue();
                                    }
                                    String encodeTimings = new BroadlinkIrEncoder().encodeTimings(timings);
                                    // The button keeps the pronto string behind an "IR--1--0--"
                                    // prefix, while the database receives the same pronto text
                                    // without the prefix.
                                    MyAV.buttons[buttonSetIndex][0][buttonIndex] = "IR--1--0--"+encodeTimings;
                                    MyAV.updateView("OK", "#00FF00", 50028, 1.0f, false,0);
                                    MyAV.updateView("", "", viewId, 1.0f, false,0);
                                    MyAV.updateView("", "", 1, 1.0f, false,5);
                                    // Updates the row whose COMMAND is the button's name from
                                    // MyAV.buttons[buttonSetIndex][2]. Its codeset, make and type
                                    // come from columns 11, 0 and 2 of the MyAV.devices row at
                                    // buttonSetIndex.
                                    ChannelDatabaseHelper qOpenHelper = new ChannelDatabaseHelper(context, "myuserIRDB", null, 1);
                                    SQLiteDatabase writableDatabase = qOpenHelper.getWritableDatabase();
                                    writableDatabase.execSQL("UPDATE buttons set code=? WHERE COMMAND=? AND codeset=? and make=? AND type=? ",
                                            new Object[]{encodeTimings, MyAV.buttons[buttonSetIndex][2][buttonIndex], MyAV.devices[buttonSetIndex][11], MyAV.devices[buttonSetIndex][0], MyAV.devices[buttonSetIndex][2]});
                                    qOpenHelper.close();
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Reached after every exit from the polling loop, so a later learn can start.
                    BroadlinkRemote.learning = false;
                }
            }
        };
        bThread.start();
    }

    /**
     * Runs on the caller's thread and blocks while BLNetwork handles the send. codeSetIndex 999
     * means no code set. Otherwise column 38 of that device is parsed as a timing factor, but only
     * when its column 3 is "IR"; a factor of 1.2 stretches each duration before the 0.8333
     * scaling.
     */
    public void sendIrCode(Context context,int deviceIndex,int codeSetIndex ,String str) {
        network = BLNetwork.a(context);
        int scaleIndex = 999;
        if (codeSetIndex != 999 && MyAV.devices[codeSetIndex][3] != null && MyAV.devices[codeSetIndex][3].equals("IR")) {
            scaleIndex = codeSetIndex;
        }
        String sendCommand = "{\"api_id\":134,\"command\":\"rm2_send\",\"mac\":\"" + MyAV.devices[deviceIndex][31] + "\",\"data\":\"" + toBroadlinkHex(str, scaleIndex != 999 ? Double.parseDouble(MyAV.devices[scaleIndex][38]) : 1.0d) + "\"}";
        String sendResponse = network.a(sendCommand);
        // An unknown device is registered again, this time with the type from column 1. The code
        // is not resent here, so it only goes out on a later call.
        if (sendResponse != null && sendResponse.contains("this device not exist")) {
            String[] split = MyAV.devices[deviceIndex][3].split("----");
            String addCommand = "{ \"api_id\":12,\"command\":\"device_add\",\"mac\":\"" + MyAV.devices[deviceIndex][31] + "\",\"type\":\"" + MyAV.devices[deviceIndex][1] + "\",\n\"name\":\"Smart Plug\",\"lock\":0, \"password\":" + split[0] + ", \"id\":0,\"subdevice\":0, \"key\":\"" + split[1] + "\"}";
            network.a(addCommand);
        }
    };


}
