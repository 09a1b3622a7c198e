package com.renletro.common.util;

/**
 * Reads and writes integers as bytes. {@code bigEndian} false means low byte first.
 */
public class ByteReader {

    public static int readInt(boolean bigEndian, int offset, int length, byte[] bytes) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = bytes[offset + (bigEndian ? i : length - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    public static byte[] writeInt(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }
}
