/*
 * Sends one command string for a device slot over one of several transports: infrared, HTTP
 * GET/POST/PUT, HTTPS, UDP, websocket or a raw TCP socket. sendCommand runs a few checks on the
 * calling thread, then for most commands starts a worker thread. The worker fills placeholders in
 * the text from the static MyAV tables (devices, buttons, statusItems) and picks the transport
 * from the device template and the button's column 10 entry. Replies from the fetcher paths are
 * appended to SharedState.replyBuffers for the device. The worker also writes shared state: button
 * levels, MyAV.messageId and MyAV.sendErrors. Commands split on ",@", and commands carrying
 * <initcon>, call sendCommand again.
 */
package com.ixveren.myav.net;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.ixveren.myav.HttpRequestTask;
import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.SocketConnection;
import com.ixveren.myav.http.HttpsSender;
import com.ixveren.myav.http.UrlTextFetcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class CommandSender {
    /**
     * Set true on entry to sendCommand and false on its return. The worker thread is started and
     * not joined, so busy can read false while that thread is still sending.
     */
    public static boolean busy = false;

    /**
     * command is the text template and id a second form of it, used for IR codes, ",@" splitting,
     * RAW:, Hx and <code> substitution. _h indexes the device tables, and irCode indexes the
     * button columns. With irCode 9999, the lookups guarded by irCode != 9999 skip the button
     * tables. responseTag, when non-null, replaces the header string on the per-button HTTP path.
     */
    public static void sendCommand(final Context packageContext, String command, final int _h /*device*/, String id, final int irCode, final View _v2, final String responseTag) {
        if (irCode != 9999 && command != null && command.equals("NOCODE")) {
        }
        // busy brackets only the synchronous part; see the field.
        busy = true;
        // A null command, or commandMode 999, sends nothing; the null test also has to come first
        // so the contains call below cannot be reached with null.
        if (command == null || MyAV.commandMode == 999) {
            if (MyAV.commandMode != 0) {

                new Message();
            }
        } else if (command.contains("IR--") && irCode < 998 && MyAV.buttons[_h][5][irCode] != null && !MyAV.buttons[_h][5][irCode].equals("0")) {
            if (MyAV.irMode == 2) {
                IrSender.send(packageContext, id.split("--"), _h, irCode, 999, _v2);
            }
        } else {
            // The thread below captures these copies.
            final String command2 = command;
            final String str = id;
            // Keeps the blocking network I/O, the sleeps and the reply waits off the calling
            // thread.
            new Thread() {
                @Override
                public void run() {
                    String user = null;
                    String pw = null;
                    String r_;
                    String _sendString_phy_;

                    // Only slots below 40 read credentials and templates. For the others, r_ is
                    // null and the template is empty.
                    if (_h < 40) {
                        int pw_;
                        // devices[_h][42] holds an index into consumerKeys/consumerSecrets. A
                        // missing entry becomes 999, and any value of 255 or more leaves user and
                        // pw null. Null user sends tagged requests on the per-button path to
                        // HttpRequestTask instead of UrlTextFetcher.
                        if (MyAV.devices[_h][42] != null) {
                            pw_ = Integer.parseInt(MyAV.devices[_h][42]);
                        } else {
                            pw_ = 999;
                        }
                        if (pw_ < 255) {
                            user = MyAV.consumerKeys.get(pw_);
                            pw = MyAV.consumerSecrets.get(pw_);
                        }
                        // r_ is the same devices[_h][3] value that later serves as host; the
                        // template comes from column 4 with <controlurl> filled from column 51.
                        r_ = MyAV.devices[_h][3];
                        _sendString_phy_ = MyAV.devices[_h][4];
                        if (MyAV.devices[_h][51] != null) {
                            _sendString_phy_ = _sendString_phy_.replace("<controlurl>", MyAV.devices[_h][51]);
                        }
                    } else {
                        r_ = null;
                        _sendString_phy_ = "";
                    }


                    String commandText = command2;

                    // Rebuilds the whole command from button column 0, not from command2. The
                    // first statusItems row whose column 7 ends in "?" plus the button's column 2
                    // name (minus "DOWN") supplies the level, and the scan stops at the first
                    // empty row. Column 0 splits on <level> into prefix, offset, default and
                    // suffix. For example, "VOL<level>-80<level>50<level>;" with no stored level
                    // in column 13 gives 50 + (-80) = -30, so the command becomes devices[5] +
                    // "VOL-30;" + devices[6].
                    if (commandText.contains("<level>") && irCode < 999) {
                        String ns2 = MyAV.buttons[_h][2][irCode].replace("DOWN", "");
                        for (int i_ = 0; i_ < 100; i_++) {
                            if (MyAV.statusItems[_h][i_][0] != null) {
                                if (MyAV.statusItems[_h][i_][7].endsWith("?" + ns2)) {
                                    String[] s1 = MyAV.buttons[_h][0][irCode].split("<level>");
                                    int levelLen;
                                    if (MyAV.statusItems[_h][i_][13] != null && MyAV.statusItems[_h][i_][13].length() > 0) {
                                        levelLen = Integer.parseInt(MyAV.statusItems[_h][i_][13]);
                                    } else {
                                        levelLen = Integer.parseInt(s1[2]);
                                    }

                                    int level = levelLen + Integer.parseInt(s1[1]);
                                    commandText = MyAV.devices[_h][5] + s1[0] + level + s1[3] + MyAV.devices[_h][6];
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // Splits id, not commandText, and wraps each part in device columns 5 and 6
                    // before passing it to its own sendCommand call. A call that starts a worker
                    // returns at once, so the parts have no fixed send order.
                    if (commandText.contains(",@")) {
                        String[] parts = str.split(",@");
                        for (String part_ : parts) {
                            CommandSender.sendCommand(packageContext, MyAV.devices[_h][5] + part_ + MyAV.devices[_h][6], _h, part_, irCode, _v2, responseTag);
                        }
                    } else if (commandText.contains("IR--")) {
                        // IR from the worker needs irMode 2, and either an id longer than 15
                        // characters or a pairing in progress.
                        if (MyAV.irMode == 2 && (str.length() > 15 || SharedState.isPairingInProgress)) {
                            IrSender.send(packageContext, str.split("--"), _h, irCode, 999, _v2);
                        }
                    } else {
                        if (_sendString_phy_ != null) {
                            _sendString_phy_ = _sendString_phy_.replace("<code>", commandText);
                        }
                        // Column 16 is the header string, with <cookie> filled and device
                        // formatting applied. If it is non-null and longer than one character, the
                        // templated HTTP path further down is used, where it is split on "%@" into
                        // headers.
                        String _sendString_phy_s = MyAV.devices[_h][16];

                        if (_sendString_phy_s != null) {
                            if (MyAV.devices[_h][38] != null) {
                                _sendString_phy_s = _sendString_phy_s.replace("<cookie>", MyAV.devices[_h][38]);
                            }
                            _sendString_phy_s = MyAV.formatForDevice(_sendString_phy_s, _h);
                        }

                        String manCon = null;
                        String target;

                        // A button's column 10 entry either names a UDP port (leading '>') or
                        // becomes manCon. For a UDP port, the header string is cleared so the
                        // templated HTTP path cannot catch it. Otherwise a non-null manCon selects
                        // the per-button HTTP path, and target falls back to the device template.
                        if (irCode != 9999) {
                            target = MyAV.buttons[_h][10][irCode];
                            // a leading '>' means the command goes out as UDP to that port
                            if (target != null && target.startsWith(">")) {
                                _sendString_phy_s = null;
                            } else {
                                manCon = target;
                                target = _sendString_phy_;
                            }
                        } else {
                            target = _sendString_phy_;
                        }

                        try {

                            // Devices whose column 5 contains "b64l" get formatForDevice applied
                            // to the whole command at this point, before the placeholders below
                            // are filled.
                            if (MyAV.devices[_h][5] != null && MyAV.devices[_h][5].contains("b64l")) {
                                commandText = MyAV.formatForDevice(commandText, _h);
                            }

                            if (commandText != null) {
                                // The replace and the increment happen under one lock, so two
                                // workers in this method cannot stamp the same message id.
                                synchronized (CommandSender.class) {
                                    commandText = commandText.replace("<msgid>", MyAV.messageId + "");
                                    MyAV.messageId++;
                                }
                            }

                            if (MyAV.deviceMac != null) {
                                // <devicemacm> is the MAC without colons, so "AA:BB:CC" becomes
                                // "AABBCC".
                                commandText = commandText.replace("<devicemac>", MyAV.deviceMac).replace("<devicemacm>", MyAV.deviceMac.replace(":", ""));
                            }

                            if (MyAV.devices[_h][51] != null) {
                                commandText = commandText.replace("<controlurl>", MyAV.devices[_h][51]);
                            }
                            if (MyAV.devices[_h][50] != null) {
                                commandText = commandText.replace("<serialnumber>", MyAV.devices[_h][50]);
                            }
                            if (MyAV.devices[_h][38] != null) {
                                commandText = commandText.replace("<cookie>", MyAV.devices[_h][38]);
                            }
                            if (MyAV.devices[_h][31] != null) {
                                commandText = commandText.replace("<macm>", MyAV.devices[_h][31].replace(":", ""));
                            }
                            // "¬%step,limit¬%" is replaced by the level stepped up or down and clamped to the limit
                            if (commandText.contains("¬%") && _h < 20 && irCode < 400) {
                                String[] s1 = commandText.split("¬%");
                                String[] s2 = s1[1].split(",");

                                int maxLev = 0;

                                if (MyAV.buttons[_h][11][irCode] != null) {
                                    maxLev = Integer.parseInt(s2[1]);
                                    if (MyAV.buttons[_h][2][irCode].endsWith("DOWN")) {
                                        int lLevel = Integer.parseInt(MyAV.buttons[_h][11][irCode]);
                                        lLevel -= Integer.parseInt(s2[0]);
                                        if (lLevel >= maxLev) {
                                            maxLev = lLevel;
                                        }
                                        MyAV.buttons[_h][11][irCode - 1] = maxLev + "";
                                    } else {
                                        int lLevel = Integer.parseInt(MyAV.buttons[_h][11][irCode]);
                                        lLevel += Integer.parseInt(s2[0]);
                                        if (lLevel <= maxLev) {
                                            maxLev = lLevel;
                                        }
                                        MyAV.buttons[_h][11][irCode + 1] = maxLev + "";
                                    }
                                } else {
                                    // With no stored level the button starts at 50.
                                    maxLev = 50;
                                }
                                MyAV.buttons[_h][11][irCode] = maxLev + "";
                                commandText = s1[0] + maxLev + s1[2];
                            }
                            if (str != null) {
                                // A RAW: id replaces the command entirely with the formatted id
                                // minus every "RAW:", dropping all placeholder work done above.
                                if (str.startsWith("RAW:")) {
                                    commandText = MyAV.formatForDevice(str.replace("RAW:", ""), _h);
                                }
                            }
                            // Starts as id. It becomes the plain GET URL when no credentials exist
                            // and the default POST address on the templated path.
                            String _sendString_phy_id_ = str;

                            if (MyAV.devices[_h][51] != null) {
                                _sendString_phy_id_ = _sendString_phy_id_.replace("<controlurl>", MyAV.devices[_h][51]);
                            }

                            String len;
                            // For AVR devices whose column 26 is not "1", column 28 lists
                            // "from!to" pairs separated by "%@". They are applied in order, so
                            // "A!B%@C!D" first turns A into B and then C into D, and every entry
                            // needs a '!'. The result, without "@Z@" and trimmed, also replaces
                            // _sendString_phy_id_. In both branches len is the command without
                            // "@Z@".
                            if (MyAV.devices[_h][2] != null && MyAV.devices[_h][2].equals("AVR") && MyAV.devices[_h][26] != null
                                    && !MyAV.devices[_h][26].equals("1") && MyAV.devices[_h][28] != null) {
                                String[] reps = MyAV.devices[_h][28].split("%@");
                                for (int REP = 0; REP < reps.length; REP++) {
                                    String[] reps_ = reps[REP].split("!");

                                    commandText = commandText.replace(reps_[0], reps_[1]);
                                }
                                len = commandText.replace("@Z@", "");
                                _sendString_phy_id_ = len.trim();
                            } else {
                                len = commandText.replace("@Z@", "");
                            }

                            List<String> headers = null;
                            // Per-button HTTP path: reached only with a real button whose column
                            // 10 is set and does not start with '>'. <post> wins over <get>; both
                            // set the same flag, and if both tags are present, <get> stays in len.
                            if (irCode != 9999 && manCon != null) {
                                Boolean httpPost = false;
                                String reqOp = "GET";

                                if (len.contains("<post>")) {
                                    httpPost = true;
                                    reqOp = "POST";
                                    len = len.replace("<post>", "");
                                }

                                if (len.contains("<get>") && !httpPost) {
                                    httpPost = true;
                                    reqOp = "GET";
                                    len = len.replace("<get>", "");
                                }

                                if (MyAV.devices[_h][38] != null) {
                                    manCon = manCon.replace("<cookie>", MyAV.devices[_h][38]);
                                }

                                // With credentials, the request goes through UrlTextFetcher using
                                // len as the address and manCon split on "%@" as headers, unless
                                // manCon is "NOHEADERS". The path ends here whether or not a reply
                                // arrived.
                                if (httpPost) {
                                    if (user != null) {
                                        String cont = len;
                                        if (r_ != null && r_.startsWith("WEB")) {
                                            cont = len.replace("<controlip>", r_).replace("WEB---", "");
                                        }
                                        if (!manCon.equals("NOHEADERS")) {
                                            headers = new ArrayList<String>();
                                            String[] p1 = manCon.split("%@");

                                            for (String head : p1) {
                                                headers.add(head);
                                            }
                                        }

                                        ArrayList<List<String>> respP = new UrlTextFetcher().fetchBodyAndHeaders(null, cont, headers, null, reqOp, user, pw);
                                        if (respP != null) {
                                            String x = respP.get(0).get(0);

                                            // Buttons whose column 7 contains <tag> get the reply
                                            // wrapped in their column 2 name, lowercased with '?'
                                            // removed, so "?Volume" yields
                                            // "<volume>reply</volume>".
                                            if (irCode < 500 && MyAV.buttons[_h][7][irCode] != null && MyAV.buttons[_h][7][irCode].contains("<tag>")) {
                                                String iids = MyAV.buttons[_h][2][irCode].replace("?", "").toLowerCase(Locale.US);
                                                x = "<" + iids + ">" + x + "</" + iids + ">";
                                            }

                                            // With no reply buffer for the slot, or a slot of 41
                                            // or above, the reply is dropped.
                                            if (_h < 41 && SharedState.replyBuffers[_h] != null) {
                                                SharedState.replyBuffers[_h].append(x);
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    System.out.println("GET===httpString" + _sendString_phy_id_);

                                    // Without credentials, the GET goes through HttpRequestTask
                                    // using id, not len, with <get> stripped and <controlip>
                                    // filled. The task gets the URL, the slot number as text and
                                    // an empty string.
                                    new HttpRequestTask().execute(new String[] { "http://" + _sendString_phy_id_.replace("<get>", "").replace("<controlip>", MyAV.devices[_h][3]), _h + "", "" });
                                    return;
                                }
                                // Untagged per-button request built from id. LL comes from button
                                // column 4 (0 when unset) and is passed to the send helpers. lev
                                // is the formatted manCon used as the header string, unless
                                // responseTag overrides it.
                                String request = MyAV.formatForDevice(str, _h);
                                if (MyAV.devices[_h][50] != null) {
                                    request = request.replace("<serialnumber>", MyAV.devices[_h][50]);
                                }
                                if (MyAV.devices[_h][38] != null) {
                                    request = request.replace("<cookie>", MyAV.devices[_h][38]);
                                }
                                if (MyAV.devices[_h][31] != null) {
                                    request = request.replace("<macm>", MyAV.devices[_h][31].replace(":", ""));
                                }
                                int LL = 0;
                                if (MyAV.buttons[_h][4][irCode] != null) {
                                    LL = Integer.parseInt(MyAV.buttons[_h][4][irCode]);
                                }
                                String lev = MyAV.formatForDevice(manCon, _h);
                                if (MyAV.devices[_h][38] != null) {
                                    lev = lev.replace("<cookie>", MyAV.devices[_h][38]);
                                }

                                if (responseTag != null) {
                                    lev = responseTag;
                                }

                                // On this path target was set from the device template, so <port>
                                // is filled with that template text.
                                request = request.replace("<controlip>", MyAV.devices[_h][3]).replace("<port>", target);

                                // "url----body"
                                if (request.contains("----")) {
                                    String[] s2 = request.split("----");

                                    if (MyAV.devices[_h][23] != null && s2[0] != null) {
                                        s2[0] = s2[0].replace("<uuid>", MyAV.devices[_h][23]);
                                    }

                                    if (s2[0].endsWith("<put>")) {
                                        String url = "http://" + s2[0].replace("<put>", "");
                                        MyAV.sendHttpPut(url, s2[1], lev, _h, LL, null);
                                        return;
                                    } else if (s2[0].startsWith("https")) {

                                        if (s2[0].startsWith("https://")) {

                                            UrlTextFetcher urlFetcher = new UrlTextFetcher();
                                            ArrayList<List<String>> respP = null;

                                            String ip = s2[0];
                                            // Hosts stored as "WEB---..." carry that prefix into
                                            // the URL, so it is stripped before fetching.
                                            if (MyAV.devices[_h][3] != null && MyAV.devices[_h][3].startsWith("WEB---")) {
                                                ip = s2[0].replace("WEB---", "");
                                            }

                                            List<String> httpsHeaders = new ArrayList<String>();
                                            String[] p1 = lev.split("%@");

                                            for (String head : p1) {
                                                httpsHeaders.add(head);
                                            }

                                            // Posts the body with headers split from lev on "%@".
                                            // The reply goes to the slot's buffer when one exists.
                                            respP = urlFetcher.fetchBodyAndHeaders(s2[1], ip, httpsHeaders, null, "POST", user, pw);

                                            String body = null;
                                            if (respP != null) {
                                                body = respP.get(0).get(0);

                                                if (_h < 41 && SharedState.replyBuffers[_h] != null) {
                                                    SharedState.replyBuffers[_h].append(body);
                                                }
                                            }

                                            return;

                                        } else {

                                            // Every "https" is removed from the URL part.
                                            // HttpsSender then gets host column 3, this remainder,
                                            // the body with <authcid> filled from pairingDeviceId,
                                            // and the headers. Nothing is sent when no body
                                            // follows "----".
                                            String res = s2[0].replace("https", "");

                                            String authc = null;

                                            if (s2.length > 1) {
                                                authc = s2[1].replace("<authcid>", MyAV.pairingDeviceId);
                                            }

                                            if (authc != null) {
                                                new HttpsSender().httpsSend(MyAV.devices[_h][3], res, authc, lev, _h, LL, null);
                                            }
                                            return;
                                        }
                                    }
                                    String url = "http://" + s2[0];
                                    MyAV.sendHttp(url, s2[1], lev, _h, LL, null);
                                    return;
                                }
                                // Without a "----" separator the body is empty: a "<put>" suffix
                                // selects PUT, and anything else goes to sendHttp.
                                if (request.endsWith("<put>")) {
                                    String url = "http://" + request.replace("<put>", "");
                                    MyAV.sendHttpPut(url, "", lev, _h, LL, null);

                                    return;
                                }
                                String url = "http://" + request;

                                MyAV.sendHttp(url, "", lev, _h, LL, null);
                                return;
                            }

                            // Sends device column 10 first as its own command with irCode 9999.
                            // When that nested call starts a worker it returns at once, so the 250
                            // ms pause is what lets it go out before this one.
                            if (len.contains("<initcon>")) {
                                len = len.replace("<initcon>", "");

                                CommandSender.sendCommand(packageContext, MyAV.devices[_h][10], _h, MyAV.devices[_h][10], 9999, _v2, responseTag);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (len.contains("<wol>")) {

                                // Only a wake-on-LAN packet to the MAC in device column 31 is
                                // sent; the command itself goes nowhere else.
                                MyAV.sendWakeOnLan(MyAV.devices[_h][31], 7, null);

                                return;

                            }
                            // Templated HTTP path. It needs the header string and a non-null id.
                            // body is len with <code> set to id, lev is the header string with the
                            // same substitution, and request is target with <uuid> filled and
                            // <code> set to body.
                            if (_sendString_phy_s != null && id != null && _sendString_phy_s.length() > 1) {
                                String body = len.replace("<code>", id);
                                String lev = _sendString_phy_s.replace("<code>", id);

                                int LL = 0;
                                if (irCode != 9999 && MyAV.buttons[_h][4][irCode] != null) {
                                    LL = Integer.parseInt(MyAV.buttons[_h][4][irCode]);
                                }

                                String request = target;
                                if (MyAV.devices[_h][23] != null) {
                                    request = request.replace("<uuid>", MyAV.devices[_h][23]);
                                }
                                request = request.replace("<code>", body);

                                Boolean httpPost = false;
                                String reqOp = "GET";

                                // The tags are removed from target only after request is built. request
                                // is used only when neither tag is present.
                                if (target.contains("<post>")) {
                                    httpPost = true;
                                    reqOp = "POST";
                                    target = target.replace("<post>", "");
                                }

                                if (target.contains("<get>") && !httpPost) {
                                    httpPost = true;
                                    reqOp = "GET";
                                    target = target.replace("<get>", "");
                                }

                                if (httpPost) {
                                    String cont = _sendString_phy_id_;
                                    if (r_ != null && r_.startsWith("WEB")) {
                                        cont = target.replace("<controlip>", r_).replace("WEB---", "");
                                    }


                                    if (!target.contains("http")) {
                                        cont = "http://" + MyAV.devices[_h][3] + target;
                                    }

                                    List<String> headers1 = null;

                                    // A null or "NOHEADERS" lev sends no headers; otherwise each
                                    // "%@" piece is one header line.
                                    if (lev != null && !lev.equals("NOHEADERS")) {
                                        headers1 = new ArrayList<String>();
                                        String[] p1 = lev.split("%@");

                                        for (String head : p1) {
                                            headers1.add(head);
                                        }
                                    }

                                    ArrayList<List<String>> respP = new UrlTextFetcher().fetchBodyAndHeaders(null, cont, headers1, null, reqOp, user, pw);

                                    if (respP != null) {

                                        String x = respP.get(0).get(0);

                                        String reply = x;
                                        // Same <tag> wrapping as on the per-button path, for
                                        // example "?Input" becoming "<input>reply</input>".
                                        if (irCode < 500 && MyAV.buttons[_h][7][irCode] != null && MyAV.buttons[_h][7][irCode].contains("<tag>")) {
                                            String iids = MyAV.buttons[_h][2][irCode].replace("?", "").toLowerCase(Locale.US);
                                            reply = "<" + iids + ">" + x + "</" + iids + ">";
                                        }

                                        if (_h < 41 && SharedState.replyBuffers[_h] != null) {
                                            SharedState.replyBuffers[_h].append(reply);
                                            return;
                                        }

                                    }
                                    return;
                                } else if (!request.contains("<put>") && !body.contains("<put>")) {
                                    String url = "http://" + MyAV.devices[_h][3] + request;
                                    MyAV.sendHttp(url, body, lev, _h, LL, null);
                                    return;
                                } else {
                                    String url = "http://" + MyAV.devices[_h][3] + request.replace("<put>", "");
                                    MyAV.sendHttpPut(url, body.replace("<put>", ""), lev, _h, LL, null);
                                    return;
                                }
                            } else if (target != null && target.startsWith(">")) {
                                // UDP path: ">9000" gives destination port 9000 on host column 3.
                                // The socket is bound to a fixed local port and closed in finally,
                                // even when the send throws.
                                String aux = MyAV.formatForDevice(len, _h);

                                int uport = Integer.parseInt(target.replace(">", ""));
                                DatagramSocket clientSocket = new DatagramSocket(38999);
                                try {
                                    InetAddress IPAddress = InetAddress.getByName(MyAV.devices[_h][3]);
                                    // ISO-8859-1 maps each character from 0 to 255 to exactly one
                                    // byte, so formatted binary text keeps its byte values.
                                    byte[] sendData = aux.getBytes("ISO-8859-1");

                                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, uport);
                                    clientSocket.send(sendPacket);
                                } finally {
                                    clientSocket.close();
                                }

                                return;

                            } else if (target != null && target.startsWith("ws")) {
                                // Websocket path. An open socket for the slot gets the formatted
                                // command, or the formatted id for a RAW: command. Otherwise, when
                                // no search or connection is under way, a SocketConnection is
                                // opened from template column 4. The current command is not queued
                                // and not sent.
                                if (SocketConnection.connected != null) {
                                    if (SocketConnection.connected[_h] && SocketConnection.sockets[_h] != null) {
                                        if (len.startsWith("RAW:")) {
                                            SocketConnection.sockets[_h].send(MyAV.formatForDevice(str.replace("RAW:", ""), _h));
                                        } else {
                                            String aux = MyAV.formatForDevice(len, _h);


                                            SocketConnection.sockets[_h].send(aux);
                                        }
                                        return;
                                    }
                                    if (!SharedState.isSearching && !SharedState.isConnected) {

                                        String c_uri = MyAV.devices[_h][4];

                                        if (c_uri != null) {
                                            if (c_uri.contains("<controlip>")) {
                                                c_uri = c_uri.replace("<controlip>", MyAV.devices[_h][3]);
                                            }
                                            new SocketConnection(packageContext, c_uri, _h, MyAV.devices[_h][10]);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }

                            // The length is taken while the 8-character tag is still in the
                            // string, and it becomes a single character. For a 40-character len,
                            // the tag is replaced by the character with code 17.
                            len = len.replace("<onklen>", (char) (len.length() - 23) + "");
                            String aux = len;

                            // Raw TCP path; with no socket for the slot nothing is sent and the
                            // method returns.
                            if (MyAV.sockets[_h] != null) {

                                // An "Hx" id is sent as hex in place of len. A "$CONNECT" entry in
                                // device column 10 forces a fresh connection before the send, and
                                // that connection is closed afterwards.
                                if (str != null && str.startsWith("Hx")) {
                                    aux = str;

                                    boolean closeSock = false;
                                    if (MyAV.devices[_h][10] != null && MyAV.devices[_h][10].startsWith("$CONNECT")) {
                                        closeSock = true;
                                        if (MyAV.sockets[_h] != null && MyAV.sockets[_h].isConnected() == true) {
                                            MyAV.sockets[_h].close();
                                        }

                                        MyAV.connect(packageContext, _h);
                                    }

                                    // "!@" separates commands; "HxWAIT-<reply>" waits for a reply, "HxWsecs-<ms>" pauses
                                    if (aux.contains("!@")) {
                                        String hexCommands[] = aux.split("!@");

                                        for (int i = 0; i < hexCommands.length; i++) {
                                            // For example, "Hx01!@HxWsecs-200!@Hx02" sends Hx01,
                                            // pauses 200 ms, then sends Hx02.
                                            if (hexCommands[i] != null && hexCommands[i].startsWith("HxW")) {
                                                if (hexCommands[i] != null && hexCommands[i].startsWith("HxWAIT-")) {
                                                    hexCommands[i] = hexCommands[i].replace("HxWAIT-", "");
                                                    int waitms = 0;
                                                    // Clearing the key first means only a reply arriving
                                                    // after this point can satisfy the wait; the loop
                                                    // polls every 50 ms.
                                                    SharedState.replyKeys[_h] = "";
                                                    // Stops when the reply key starts with the expected
                                                    // text, when runState is 1, or after 40 passes
                                                    // (2000 / 50).
                                                    while (!SharedState.replyKeys[_h].startsWith(hexCommands[i]) && SharedState.runState != 1 && waitms < 2000) {
                                                        waitms += 50;
                                                        try {
                                                            Thread.sleep(50);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                } else {
                                                    int pauseMs = Integer.parseInt(hexCommands[i].replace("HxWsecs-", ""));
                                                    try {
                                                        Thread.sleep(pauseMs);
                                                    } catch (InterruptedException e5) {
                                                        e5.printStackTrace();
                                                    }
                                                }
                                            } else {

                                                MyAV.sendHexCommand(hexCommands[i], _h);
                                            }
                                        }
                                    } else {

                                        MyAV.sendHexCommand(aux, _h);
                                    }

                                    if (closeSock && MyAV.sockets[_h] != null) {
                                        MyAV.sockets[_h].close();
                                    }
                                    return;

                                } else {
                                    boolean dip = false;
                                    // "$CONNECT-<ms>": open a fresh connection for this command only
                                    if (MyAV.devices[_h][10] != null && MyAV.devices[_h][10].startsWith("$CONNECT-")) {
                                        dip = true;
                                        // The wait is the text after the first '-', so
                                        // "$CONNECT-300" gives 300 ms. It is slept only when the
                                        // new socket is not yet connected.
                                        int connectWaitMs = Integer.parseInt(MyAV.devices[_h][10].split("-")[1]);

                                        if (MyAV.sockets[_h] != null && MyAV.sockets[_h].isConnected() == true) {
                                            MyAV.sockets[_h].close();
                                        }

                                        MyAV.connect(packageContext, _h);

                                        if (!MyAV.sockets[_h].isConnected()) {

                                            try {
                                                Thread.sleep(connectWaitMs);

                                            } catch (InterruptedException e4) {
                                                e4.printStackTrace();
                                            }
                                        }
                                    }

                                    // The writer is left unclosed, because closing it would close
                                    // the socket's output stream. Autoflush does not apply to
                                    // write, but checkError flushes before testing, so the text
                                    // reaches the socket there.
                                    PrintWriter sendx2 = new PrintWriter(MyAV.sockets[_h].getOutputStream(), true);

                                    sendx2.flush();

                                    sendx2.write(aux);


                                    // sendErrors counts failures across all devices and calls. The
                                    // sixth failure shows a dialog when none is open and resets
                                    // the count. The socket is closed, and is reopened only for
                                    // column 34 "1" outside one-shot connections.
                                    if (sendx2.checkError()) {
                                        MyAV.sendErrors++;
                                        if (MyAV.sendErrors > 5 && MyAV.openDialogs == 0) {
                                            MyAV.showMessage(packageContext, "CONNECTION ERROR\nPlease check to see if another device/app is connected to the " + MyAV.devices[_h][0] + " " + MyAV.devices[_h][1], false);
                                            MyAV.sendErrors = 0;
                                        }
                                        MyAV.sockets[_h].close();
                                        if (MyAV.devices[_h][34] != null) {
                                            if (MyAV.devices[_h][34].equals("1") && !dip) {
                                                MyAV.connect(packageContext, _h); //reconnect
                                            }
                                        }
                                        if (dip && MyAV.sockets[_h] != null) {
                                            MyAV.sockets[_h].close();
                                        }
                                        return;
                                    }
                                    // One-shot "$CONNECT-" connections are closed after a
                                    // successful write.
                                    if (dip && MyAV.sockets[_h] != null) {
                                        MyAV.sockets[_h].close();
                                    }
                                }
                            }
                            return;

                        } catch (UnknownHostException e3) {
                            // An unresolved host is only logged; no socket is closed.
                            e3.printStackTrace();
                        } catch (IOException e2) {
                            // On any other I/O failure the device's TCP socket is closed, and
                            // reopened when devices[_h][34] is "1". A failed UDP send leaves it.
                            if (MyAV.sockets[_h] != null && (target == null || !target.startsWith(">"))) {
                                try {
                                    MyAV.sockets[_h].close();
                                } catch (IOException e4) {
                                    e4.printStackTrace();

                                }
                                if (MyAV.devices[_h][34] != null && MyAV.devices[_h][34].equals("1")) {
                                    MyAV.connect(packageContext, _h);
                                }
                            }

                            e2.printStackTrace();
                        }


                    }
                }
            }.start();
        }
        // Reached as soon as the worker has been started, not when it finishes.
        busy = false;
        return;
    }

}
