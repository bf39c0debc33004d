/*
 * Turns a hex string into byte values and RC4-decrypts them with a key equal to the MD5 text of an
 * embedded byte string, and decompress can then inflate the result and read it as UTF-8.
 */
package com.ixmedex.utils;

import com.ixmedex.update.ChecksumParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class Rc4Decryptor {

    /**
     * Its UTF-8 text is hashed on every decrypt call to form the key.
     */
    private byte[] encryptedData = "KEY_PLACEHOLDER".getBytes(Charset.forName("UTF-8"));


    private char[] sBox = new char[256];
    private char[] keySchedule = new char[256];

    public char[] decrypt(String rc4) {
        final String md5 = ChecksumParser.md5(new String(encryptedData, Charset.forName("UTF-8")));
        return crypt(parseHex(rc4), md5.toCharArray());
    }

    private static char[] parseHex(String s) {
        int len = s.length();
        char[] chars = new char[len / 2];
        // Each pair of hex digits becomes one char value from 0 to 255, e.g. "0aff" gives {10,
        // 255}.
        for (int i = 0, j = 0; i < len; i = i + 2) {
            chars[j] = (char) Integer.parseInt(s.substring(i, i + 2), 16);
            j++;
        }
        return chars;
    }

    /**
     * RC4 key scheduling followed by XOR with the generated keystream.
     */
    private char[] crypt(char[] data, char[] key) {
        char[] tempKey = key;
        int tempKeyLength = tempKey.length;
        // Both arrays are fully rewritten here, so no state from an earlier call carries over. A
        // key shorter than 256 chars is repeated, e.g. with 32 chars, slot 33 takes key[1].
        for (int i = 0; i <= 0xff; i++) {
            keySchedule[i] = tempKey[i % tempKeyLength];
            sBox[i] = (char) i;
        }
        int j = 0;
        for (int i = 0; i <= 0xff; i++) {
            j = (j + sBox[i] + keySchedule[i]) % 256;
            char temp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = temp;
        }
        int dataLength = data.length;
        char[] result = new char[dataLength];
        int i = 0;
        j = 0;
        // Each step swaps two entries and XORs the data char with the entry they select; because
        // XOR undoes itself, the same routine also encrypts.
        for (int k = 0; k < dataLength; k++) {
            i = (i + 1) % 256;
            j = (j + sBox[i]) % 256;
            char temp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = temp;
            result[k] = (char) (data[k] ^ sBox[(sBox[i] + sBox[j]) % 256]);
        }
        return result;
    }

    public static String decompress(char[] rc4) {
        byte[] input = new byte[rc4.length];
        // The cast keeps the low 8 bits, and crypt only yields values up to 255, so nothing is
        // lost.
        for (int i = 0; i < rc4.length; i++) input[i] = (byte) rc4[i];
        byte[] result;
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int count;
            try {
                count = inflater.inflate(buffer);
                // Truncated input: the inflater can make no further progress
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                outputStream.write(buffer, 0, count);
            } catch (DataFormatException e) {
                return null;
            }
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            return null;
        }
        result = outputStream.toByteArray();
        try {
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
