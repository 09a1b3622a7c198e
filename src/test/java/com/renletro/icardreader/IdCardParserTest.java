/*
 * Tests the card library's text parsing by writing a known value into each field of a 256-byte
 * block, in fixed order and length. It checks that IdCardParser returns each value without the
 * space padding. It also checks TextDecoder on the name field and a hex round trip.
 */
package com.renletro.icardreader;

import static org.junit.Assert.assertEquals;

import com.renletro.icardreader.codec.HexUtil;
import com.renletro.icardreader.codec.IdCardParser;
import com.renletro.icardreader.text.TextDecoder;

import org.junit.Test;

import java.util.Map;

public class IdCardParserTest {

    /** Writes the text as UCS-2, low byte first, padded with spaces to the field's length. */
    static int put(byte[] block, int offset, int length, String text) {
        // Returns the offset just past the field so calls can chain; text longer than length / 2
        // characters is cut off.
        for (int i = 0; i < length / 2; i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            block[offset + 2 * i] = (byte) c;
            block[offset + 2 * i + 1] = (byte) (c >> 8);
        }
        return offset + length;
    }

    @Test
    public void parsesEveryFieldOfTheTextBlock() {
        byte[] block = new byte[256];
        // Field offsets run 0, 30, 32, 36, 52, 122, 158, 188 and 204, ending at byte 220 of 256.
        int at = put(block, 0, 30, "张三");
        at = put(block, at, 2, "1");
        at = put(block, at, 4, "01");
        at = put(block, at, 16, "19900102");
        at = put(block, at, 70, "北京市东城区一号");
        at = put(block, at, 36, "11010119900102123X");
        at = put(block, at, 30, "东城分局");
        at = put(block, at, 16, "20100101");
        at = put(block, at, 16, "20300101");

        Map fields = IdCardParser.fillIdCardFields(block, null);
        assertEquals("张三", fields.get("ID_NAME"));
        assertEquals("1", fields.get("ID_GENDER_CODE"));
        assertEquals("01", fields.get("ID_NATION_CODE"));
        assertEquals("19900102", fields.get("ID_BIRTHDAY"));
        assertEquals("北京市东城区一号", fields.get("ID_ADDRESS"));
        assertEquals("11010119900102123X", fields.get("ID_NUMBER"));
        assertEquals("东城分局", fields.get("ID_ASSIGN_ORG"));
        assertEquals("20100101", fields.get("ID_VALID_FROM"));
        assertEquals("20300101", fields.get("ID_VALID_TO"));

        byte[] name = new byte[30];
        System.arraycopy(block, 0, name, 0, 30);
        assertEquals("张三", TextDecoder.decodeText(name));
    }

    @Test
    public void hexRoundTrip() {
        byte[] bytes = HexUtil.hexStringToBytes("0a1BFF00");
        // Mixed-case input comes back in uppercase.
        assertEquals("0A1BFF00", HexUtil.toHexString(bytes, 0, 0, bytes.length));
    }
}
