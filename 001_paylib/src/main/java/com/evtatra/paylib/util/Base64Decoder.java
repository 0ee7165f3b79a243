/*
 * Decodes standard Base64 text into bytes. The constructor fills decodeTable, which maps each
 * ASCII code to its 6-bit value or -1. decode first strips everything except alphabet characters
 * and '=' through filterValid and isValidChar. It then sizes the output from the trailing padding,
 * turns every 4-character group but the last into 3 bytes, and handles the last group by its
 * padding. Calls use only locals, so one instance can be reused.
 */
package com.evtatra.paylib.util;

public class Base64Decoder {

    // The 64 Base64 alphabet characters as ASCII codes
    private final byte alphabet[] = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
            75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97,
            98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
            112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 43, 47 };
    // Maps an ASCII code to its 6-bit value, -1 for non-Base64 characters
    private final byte decodeTable[] = new byte[128];

    /**
     * Every entry starts at -1 so unlisted codes are rejected; the ranges then give A-Z the values
     * 0-25, a-z 26-51 and digits 52-61.
     */
    public Base64Decoder() {
        for (int idx = 0; idx < 128; idx++)
            decodeTable[idx] = -1;
        // A-Z
        for (int idx = 65; idx <= 90; idx++)
            decodeTable[idx] = (byte) (idx - 65);
        // a-z
        for (int idx = 97; idx <= 122; idx++)
            decodeTable[idx] = (byte) (idx - 97 + 26);
        // 0-9
        for (int idx = 48; idx <= 57; idx++)
            decodeTable[idx] = (byte) (idx - 48 + 52);
        // + and /
        decodeTable[43] = 62;
        decodeTable[47] = 63;
    }

    public byte[] decode(String in) {
        int sidx, didx;
        byte b1, b2, b3, b4;
        byte orig[];
        String base64 = filterValid(in);
        // Output length comes from the filtered length and its padding: 'TQ==' gives (4/4-1)*3+1 =
        // 1 byte, 'TWE=' gives 2 and 'TWFu' gives 3. Input with fewer than two valid characters
        // makes charAt throw.
        if (base64.charAt(base64.length() - 2) == '=')
            orig = new byte[(base64.length() / 4 - 1) * 3 + 1];
        else if (base64.charAt(base64.length() - 1) == '=')
            orig = new byte[(base64.length() / 4 - 1) * 3 + 2];
        else
            orig = new byte[base64.length() / 4 * 3];

        // Every full group of 4 characters yields 3 bytes; the last group is handled below
        for (sidx = 0, didx = 0; sidx < base64.length() - 4; sidx += 4, didx += 3) {
            b1 = decodeTable[base64.charAt(sidx)];
            b2 = decodeTable[base64.charAt(sidx + 1)];
            b3 = decodeTable[base64.charAt(sidx + 2)];
            b4 = decodeTable[base64.charAt(sidx + 3)];
            // Four 6-bit values pack into 24 bits; the byte casts drop the high bits that the left
            // shifts push past eight.
            orig[didx] = (byte) (b1 << 2 | b2 >> 4);
            orig[didx + 1] = (byte) (b2 << 4 | b3 >> 2);
            orig[didx + 2] = (byte) (b3 << 6 | b4);
        }

        // Last group, taking '=' padding into account
        if (base64.charAt(base64.length() - 2) == '=') {
            b1 = decodeTable[base64.charAt(base64.length() - 4)];
            b2 = decodeTable[base64.charAt(base64.length() - 3)];
            // With two '=' only one byte remains: for 'TQ==', T=19 and Q=16 give 19<<2 | 16>>4 =
            // 76|1 = 77.
            orig[orig.length - 1] = (byte) (b1 << 2 | b2 >> 4);
        } else if (base64.charAt(base64.length() - 1) == '=') {
            b1 = decodeTable[base64.charAt(base64.length() - 4)];
            b2 = decodeTable[base64.charAt(base64.length() - 3)];
            b3 = decodeTable[base64.charAt(base64.length() - 2)];
            // For 'TWE=', T=19, W=22 and E=4 give 77, then 22<<4 | 4>>2 = 353, which the byte cast
            // turns into 97.
            orig[orig.length - 2] = (byte) (b1 << 2 | b2 >> 4);
            orig[orig.length - 1] = (byte) (b2 << 4 | b3 >> 2);
        } else {
            b1 = decodeTable[base64.charAt(base64.length() - 4)];
            b2 = decodeTable[base64.charAt(base64.length() - 3)];
            b3 = decodeTable[base64.charAt(base64.length() - 2)];
            b4 = decodeTable[base64.charAt(base64.length() - 1)];
            orig[orig.length - 3] = (byte) (b1 << 2 | b2 >> 4);
            orig[orig.length - 2] = (byte) (b2 << 4 | b3 >> 2);
            orig[orig.length - 1] = (byte) (b3 << 6 | b4);
        }
        return orig;
    }

    // Drops every character that is neither a Base64 character nor '='
    private String filterValid(String base64) {
        // decode's length arithmetic treats the filtered string as whole 4-character groups, so
        // characters such as line breaks must be removed first.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < base64.length(); i++) {
            if (!isValidChar((byte) base64.charAt(i)))
                continue;
            result.append(base64.charAt(i));
        }
        return result.toString();
    }

    /**
     * Chars 128-255 become negative after the byte cast in filterValid and are rejected here,
     * which keeps the decodeTable lookup in bounds.
     */
    private boolean isValidChar(byte b) {
        // Padding character
        if (b == '=')
            return true;

        // Outside the ASCII range
        if (b < 0 || b >= 128)
            return false;

        // Not in the Base64 alphabet
        if (decodeTable[b] == -1)
            return false;

        return true;
    }
}
