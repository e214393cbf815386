package com.netease.mpay.widget;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Text encoding of binary data, digests, random bytes, and the password-level and amount helpers.
 */
public class CodecUtil {
    /**
     * Lower-case digits only, so every byte always encodes to the same text.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, so the text is also a safe file name; decode is its inverse. Null gives null.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Two characters per byte: 3 bytes give 6 characters, and an empty array gives "".
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends a negative byte, and the mask keeps only its high nibble:
            // byte -1 (0xff) gives "ff".
            text[2 * i] = HEX[(data[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[data[i] & 0xf];
        }
        return new String(text);
    }

    public static String encode(String text) {
        return encode(text.getBytes());
    }

    /**
     * Returns null for null, odd-length or non-hex text.
     */
    public static byte[] decode(String text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit takes either case, so upper-case hex decodes too; a non-hex
            // character gives -1.
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // For "a5", high is 10 and low is 5, giving 0xa5, stored as -91 after the cast.
            data[i] = (byte) (high << 4 | low);
        }
        return data;
    }

    /**
     * The 16-byte MD5 digest.
     */
    public static byte[] digest(byte[] data) {
        try {
            // A fresh instance per call, so concurrent callers never share digest state.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] data = new byte[count];
        new SecureRandom().nextBytes(data);
        return data;
    }

    /**
     * The password level sent at login: how many kinds of characters (digits, lower-case letters,
     * upper-case letters, others) the password uses, 0 to 4.
     */
    public static int checksum(String password) {
        boolean[] kinds = new boolean[4];
        for (char c : password.toCharArray()) {
            // Each character counts toward exactly one kind, tested in this order: "abC1!" gives
            // 4, "abc" gives 1, and "" gives 0.
            kinds[Character.isDigit(c) ? 0 : Character.isLowerCase(c) ? 1 : Character.isUpperCase(c) ? 2 : 3] = true;
        }
        int level = 0;
        for (boolean kind : kinds) {
            level += kind ? 1 : 0;
        }
        return level;
    }

    /**
     * Compares two decimal amounts: negative, zero or positive as the first is smaller, equal or
     * larger.
     */
    public static int compareAmount(String first, String second) {
        // compareTo ignores scale, so "6.0" and "6.00" compare equal. Text that is not a decimal
        // number throws NumberFormatException.
        return new BigDecimal(first).compareTo(new BigDecimal(second));
    }
}
