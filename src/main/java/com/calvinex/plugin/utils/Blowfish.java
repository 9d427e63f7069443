/*
 * Encrypts text with Blowfish in ECB mode, under a key made of the key string's UTF-8 bytes, and
 * returns the cipher text as lower case hex, two digits per byte. PKCS5 padding makes the output a
 * whole number of eight-byte blocks, so 16, 32 and so on hex characters.
 */
package com.calvinex.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {
    // Blowfish (ECB, PKCS5 padding) cipher text of the UTF-8 text, in lower case hex
    public static String encryptToHex(String key, String text) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "Blowfish"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
