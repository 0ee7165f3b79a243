/*
 * Decrypts Base64 AES/CBC/PKCS5Padding text into a UTF-8 string, returning null on any failure,
 * including bad Base64.
 */
package com.evtatra.paylib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    public static String decrypt(String content, String password){
        try {
            byte[] key = password.getBytes("ASCII");

            // The password's ASCII bytes are used directly as the key, so it must be 16, 24 or 32
            // characters long; any other length makes init throw, and the method returns null.
            SecretKeySpec aeskey = new SecretKeySpec(key, "AES");
            Cipher aescipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aescipher.init(Cipher.DECRYPT_MODE, aeskey, new IvParameterSpec("0000000000000000".getBytes()));
            byte[] ciphertext = aescipher.doFinal(new Base64Decoder().decode(content));
            return new String(ciphertext, "utf-8");
        } catch (Exception e) {
            return null;
        }
    }
}
