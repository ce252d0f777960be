/*
 * Builds a comma-separated raw IR command from a pronto code and passes it to CommandSender as
 * "RAW:sendir,1:<connector>,<sequence>,<rest>" followed by CRLF.
 */
package com.ixveren.myav.net;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IrRawCommandSender {
    public static boolean sending = false;
    /**
     * Starts at 0 for each new instance and rises by one after every sendRawCommand, so commands
     * from one instance carry increasing numbers.
     */
    public int sequence;

    /**
     * Reads the frequency code, drops the four pronto header words and writes the durations in
     * decimal. It then puts the carrier in Hz, the module and the emitter in front. For example,
     * "0000 006d 0002 0000 0016 0041" with module 2 and emitter 1 gives "38029,2,1,22,65".
     */
    protected static String buildRawCommand(String str, int emitter, int module) {
        List<String> asList = new ArrayList<String>(Arrays.asList(str.split(" ")));
        asList.remove(0);
        int frequencyCode = Integer.parseInt(asList.remove(0), 16);
        asList.remove(0);
        asList.remove(0);
        for(int i = 0; i < asList.size(); i++) {
            asList.set(i, Integer.toString(Integer.parseInt(asList.get(i), 16)));
        }
        asList.add(0, Integer.toString((int) (1000000.0 / (frequencyCode * 0.241246))));
        asList.add(1, "" + emitter);
        asList.add(1, "" + module);
        Iterator it = asList.iterator();
        String result = "";
        while(it.hasNext()) {
            result = result + ((String) it.next()) + ",";
        }
        return result.substring(0, result.length() - 1);
    }


    public void sendRawCommand(Context context, final int emitter, final int module, final String code, final int connector, final int index) {
        String rawCode = buildRawCommand(code, emitter, module);
        String command = "RAW:" + "sendir,1:" + connector + "," + this.sequence + "," + rawCode + "\r\n";
        CommandSender.sendCommand(context, command, index, command, 9999, null, null);
        this.sequence++;
    }
}
