/*
 * Helpers that encrypt or decrypt a whole byte array with AES in ECB mode with PKCS7 padding, in
 * one doFinal call. They return null instead of throwing when the cipher is unavailable, the key
 * is rejected or the data cannot be processed.
 */
package com.netease.mpay;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static byte[] encrypt(byte[] input, byte[] key) {
        // The key length picks the AES variant, which must be 16, 24 or 32 bytes; another length
        // makes init throw InvalidKeyException, and the method returns null.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        byte[] output;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);

            // PKCS7 always pads up to the next multiple of 16 bytes, so 20 input bytes encrypt to
            // 32, and 16 bytes also encrypt to 32.
            output = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException e) {
            output = null;
        }
        return output;
    }

    /**
     * The inverse of encrypt; null when the key or the data is wrong.
     */
    public static byte[] decrypt(byte[] input, byte[] key) {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        byte[] output;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);

            output = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException e) {
            output = null;
        }
        return output;
    }
}
