/*
 * Encrypts text with AES in ECB mode with PKCS5 padding, using the UTF-8 bytes of the key text,
 * and returns unwrapped Base64.
 */
package com.pelritix.ride.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding of account names sent to the server, as Base64 text.
 */
public class AESUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The key must encode to 16, 24 or 32 bytes. A wrong length or a null argument surfaces as
     * IllegalStateException.
     */
    public static String aesEncrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"));
            return Base64.encodeToString(cipher.doFinal(content.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
