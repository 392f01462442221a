/*
 * Encrypts a string with AES in CBC mode using a fixed IV and returns the ciphertext as
 * single-line Base64. The key comes from a string's bytes and is zero-padded to a multiple of 16
 * bytes before use. Any cipher failure is rethrown as an IllegalStateException.
 */
package com.syvono.app.huawei2.http.crypto;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesEncryptor {

    static String encrypt(String src) {
        return encryptWithKey(src, "");
    }

    static String encryptWithKey(String src, String key) {
        // Both strings are turned into bytes with the platform default charset.
        return encryptAes(src.getBytes(), key.getBytes());
    }

    private static final byte[] iv = "1234567812345678".getBytes();

    private static String encryptAes(byte[] content, byte[] keyBytes) {
        byte[] result = null;
        // zero-pad the key up to a multiple of 16 bytes
        if (keyBytes.length % 16 != 0) {
            // For a 20-byte key, group is 1 + 1 = 2, so the key becomes 32 bytes ending in 12
            // zeros. Keys of 16 or 32 bytes skip this block.
            int group = keyBytes.length / 16 + (keyBytes.length % 16 != 0 ? 1 : 0);
            byte[] b = new byte[group * 16];
            Arrays.fill(b, (byte) 0);
            System.arraycopy(keyBytes, 0, b, 0, keyBytes.length);
            keyBytes = b;
        }
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec iv = new IvParameterSpec(AesEncryptor.iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            result = cipher.doFinal(content);
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }

        // NO_WRAP keeps the Base64 output free of line breaks.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
