/*
 * Sends pronto-format IR codes from the phone, through ConsumerIrManager or, when
 * MyAV.useIrBlaster is set, through MyAV.irBlaster. parseProntoCode turns the hex words into
 * integers, with word 1 rewritten as a carrier in Hz. transmitIr then scales the burst durations
 * into a pattern and transmits it repeatCount times.
 */
package com.ixveren.myav.net;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.ixveren.myav.MyAV;

public class ConsumerIrTransmitter {
    /**
     * Word 1 is a pronto frequency code; "006d" (109) gives 1000000 / (109 × 0.241246) = 38029 Hz.
     */
    protected static int[] parseProntoCode(String str) {
        String[] split = str.split(" ");
        int i=0;
        int[] iArr = new int[split.length];
        while (true) {
            if (i < split.length) {
                iArr[i] = Integer.parseInt(split[i], 16);
                i++;
            } else {
                iArr[1] = (int) (1000000.0 / (iArr[1] * 0.241246));
                return iArr;
            }
        }
    }
    public void transmitIr(Context context, int repeatCount, int delayMs, String payload, int index) {
        ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService("consumer_ir");
        final int[] parsedProntoCode = parseProntoCode(payload);
        double timingFactor = 1.0d;
        // The column 38 factor applies only when index is not 999, the device is marked "IR" and
        // the phone's own emitter is in use.
        if (index != 999 && MyAV.devices[index][3] != null && MyAV.devices[index][3].equals("IR") && !MyAV.useIrBlaster) {
            timingFactor = Double.parseDouble(MyAV.devices[index][38]);
        }
        if (parsedProntoCode != null) {
            // When word 0 is 0, the pattern holds only the durations from word 4 on. Otherwise it
            // has one extra leading slot holding word 0, and the durations start at slot 1.
            int repeatOffset = 3;
            if (parsedProntoCode[0] == 0) {
                repeatOffset = 4;
            }
            int[] pattern = new int[(parsedProntoCode.length - repeatOffset)];
            if (parsedProntoCode[0] != 0) {
                pattern[0] = parsedProntoCode[0];
            }
            for (int i = 4; i < parsedProntoCode.length; i++) {
                int duration = (int) (parsedProntoCode[i] * MyAV.irTimingScale  * timingFactor);
                // Durations are clamped to at least 1, so a zero word or a tiny scale still gives
                // a positive entry.
                if (duration < 1) {
                    duration = 1;
                }
                pattern[i - repeatOffset] = duration;
            }
            // Sleeps after every transmission, including the last, so the call blocks for at least
            // repeatCount × delayMs; repeatCount 0 sends nothing.
            for (int i = 0; i < repeatCount; i++) {
                if (MyAV.useIrBlaster){
                    MyAV.irBlaster.transmit(parsedProntoCode[1], pattern);

                }
                else {
                    irManager.transmit(parsedProntoCode[1], pattern);
                }
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
