package com.ixveren.myav.net;

public class BroadlinkIrEncoder {

    /**
     * Left-pads to four hex digits, and values over 0xffff keep all their digits. With swapBytes
     * the two bytes are swapped, so 0x1234 gives "3412".
     */
    protected static String toLittleEndianHex(int i, boolean swapBytes) {
        String hexString = Integer.toHexString(i);
        if(hexString.length() == 3) {
            hexString = "0" + hexString;
        }
        if(hexString.length() == 2) {
            hexString = "00" + hexString;
        }
        if(hexString.length() == 1) {
            hexString = "000" + hexString;
        }
        if(swapBytes) {
            String substring = hexString.substring(0, 2);
            hexString = hexString.substring(2, 4) + substring;
        }
        return hexString;
    };

    /**
     * timings[0] is the carrier in Hz and the rest are microseconds. 38000 gives 1000000 / 38000 =
     * 26, times 4.15 = 107 = "006b". 900 gives "0024". The caller's last entry is overwritten with
     * 200.
     */
    public String encodeTimings(int[] iArr) {
        int frequencyCode = (int)(1000000 / iArr[0] * 4.15);
        iArr[iArr.length - 1] = 200;
        String pronto = "0000 " + toLittleEndianHex(frequencyCode, false) + " " + toLittleEndianHex((iArr.length -1)/2, false) + " 0000";
        for(int i = 1; i < iArr.length; i++) {
            pronto = pronto + " " + toLittleEndianHex(iArr[i] / 25, false);
        }
        return pronto;
    };
}
