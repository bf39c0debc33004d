package com.ixmedex.utils;

import java.util.Arrays;

public final class Base64 {
    /**
     * Base64 alphabet
     */
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Decode table for character parsing
     */
    private static final int[] decodeTable = new int[0x100];

    static {
        // Fill all characters with unknown mark
        Arrays.fill(decodeTable, -1);

        // Fill table with known characters
        int i = 0;
        int length = alphabet.length;
        for (; i < length; i++) {
            // This maps each alphabet char code to its 6-bit value. All other codes stay -1.
            decodeTable[alphabet[i]] = i;
        }

		/*
         * Padding character '=' decodes as 0, like 'A'
		 */
        decodeTable[(byte) '='] = 0;
    }

    /**
     * Encodes arbitrary byte array into Base64 representation.
     *
     * @param src Byte array what we want to encode
     * @param crlf not used
     */
    public static final byte[] encode(final byte[] src, final boolean crlf) {

        // Null or empty input gives an empty array.
        int sl = src != null ? src.length : 0;
        if (sl == 0)
            return new byte[0];
        // full is the largest multiple of 3. dl allows 4 chars per started group, e.g. sl=5 gives
        // full=3 and dl=8.
        int full = sl / 3 * 3;
        int dl = ((sl - 1) / 3 + 1) << 2;
        final byte[] dst = new byte[dl];
        for (int s = 0, d = 0; s < full;) {
            int i = (src[s++] & 0xff) << 16 | (src[s++] & 0xff) << 8 | src[s++] & 0xff;
            dst[d++] = (byte) alphabet[i >>> 18 & 0x3f];
            dst[d++] = (byte) alphabet[i >>> 12 & 0x3f];
            dst[d++] = (byte) alphabet[i >>> 6 & 0x3f];
            dst[d++] = (byte) alphabet[i & 0x3f];
        }
        int left = sl - full;
        if (left > 0) {
            // The remaining 1 or 2 bytes are packed into 18 bits. For left=1 this gives two chars
            // followed by "==".
            int i = ((src[full] & 0xff) << 10) | (left == 2 ? ((src[sl - 1] & 0xff) << 2) : 0);
            dst[dl - 4] = (byte) alphabet[i >> 12];
            dst[dl - 3] = (byte) alphabet[(i >>> 6) & 0x3f];
            dst[dl - 2] = left == 2 ? (byte) alphabet[i & 0x3f] : (byte) '=';
            dst[dl - 1] = '=';
        }
        return dst;
    }

    /**
     * Decodes Base64 string into bytes
     * Decodes arbitrary Base64 string (possibly)
     * containing line breaks. Non-Base64 characters are ignored.
     *
     * @param src Base64 encoded string
     */
    public static final byte[] decode(final String src) {
        // Chars above 0xFF index past the 256-entry table and throw.
        int sl = src != null ? src.length() : 0;
        if (sl == 0)
            return new byte[0];
        int fill = 0;
        // Chars that are not Base64, such as line breaks, are counted so they can be skipped.
        for (int ix = 0; ix < sl; ++ix)
            if (decodeTable[src.charAt(ix)] < 0)
                ++fill;
        // The count of valid chars must be a multiple of 4, otherwise the result is null.
        if ((sl - fill) % 4 != 0)
            return null;
        int pad = 0;
        // This scans back over trailing chars that decode to 0 or less, but counts only '='.
        for (int ix = sl; ix > 1 && decodeTable[src.charAt(--ix)] <= 0;)
            if (src.charAt(ix) == '=')
                ++pad;
        // For example, "QQ==" gives 4*6/8 = 3 bytes, minus 2 pad, for 1 byte.
        int len = ((sl - fill) * 6 >> 3) - pad;
        final byte[] dst = new byte[len];
        for (int s = 0, d = 0; d < len;) {
            int i = 0;
            for (int j = 0; j < 4; j++) {
                int c = decodeTable[src.charAt(s++)];
                // A skipped char does not use up one of the four slots.
                if (c >= 0)
                    i |= c << (18 - j * 6);
                else
                    j--;
            }
            // Bytes are written high first, and the ones that fall inside the padding are dropped.
            dst[d++] = (byte) (i >> 16);
            if (d < len) {
                dst[d++] = (byte) (i >> 8);
                if (d < len)
                    dst[d++] = (byte) i;
            }
        }
        return dst;
    }
}
