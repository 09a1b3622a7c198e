package com.renletro.reader.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, PKCS5 padding) with the reader account's key: decrypts the card data the
 * decode server sends and encrypts the access password. A 16-byte key is used as K1 K2 K1.
 */
public class CardDecryptor {

    /** Returns null when the data or the key does not fit the cipher. */
    public byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    /** Encrypts; returns null when the key does not fit the cipher. */
    public byte[] process(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    private byte[] run(int mode, byte[] data, byte[] key) {
        try {
            byte[] full = new byte[24];
            System.arraycopy(key, 0, full, 0, Math.min(key.length, 24));
            if (key.length == 16) System.arraycopy(key, 0, full, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(full, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
