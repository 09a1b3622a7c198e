/*
 * Decodes a whole byte array as two-byte characters, one per pair, then trims the ends.
 */
package com.renletro.icardreader.text;

import com.renletro.common.util.ByteReader;

/**
 * Describttion:按每2字节一个字符解码文字信息
 */

public class TextDecoder {

    public static String decodeText(byte[] bytes) {
        int size = bytes.length;
        String text = "";
        for (int i = 0; i < size; i += 2) {
            text += ((char) (ByteReader.readInt(false, i, 2, bytes)));
        }
        return text.trim();
    }

}
