/*
 * Round-trips bytes through CardDecryptor with a 16-byte hex key. process must change them,
 * decrypt with the same key must restore them, another key must not, and 5 zero bytes must decrypt
 * to null.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renletro.icardreader.codec.HexUtil;
import com.renletro.reader.crypto.CardDecryptor;

import org.junit.Test;

import java.util.Arrays;

public class CardDecryptorTest {

    @Test
    public void encryptsAndDecryptsBackWithTheSameKeyOnly() {
        byte[] key = HexUtil.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
        // The same getBytes call produces both the input and the value it is compared with, so the
        // platform default charset cannot affect the outcome.
        byte[] data = "身份证数据 0123456789".getBytes();
        CardDecryptor cipher = new CardDecryptor();
        byte[] encrypted = cipher.process(data, key);
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, cipher.decrypt(encrypted, key));

        byte[] other = HexUtil.hexStringToBytes("FFEEDDCCBBAA99887766554433221100");
        assertFalse(Arrays.equals(data, cipher.decrypt(encrypted, other)));
        assertNull(cipher.decrypt(new byte[5], key));
    }
}
