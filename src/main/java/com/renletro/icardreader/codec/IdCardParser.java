/*
 * Decodes a fixed-layout block of identity-card text into a map of string fields. Every field is a
 * run of two-byte units, one character per unit, read one after another from offset zero. The
 * gender and nation codes are also looked up in two static tables to add a name entry beside each
 * code.
 */
package com.renletro.icardreader.codec;

import com.renletro.common.util.ByteReader;

import java.util.HashMap;
import java.util.Map;

public class IdCardParser {

    /**
     * Keys are two-character nation codes "01" to "57" plus "98". Any other code makes the lookup
     * return null, so ID_NATION_NAME is stored as null.
     */
    static private Map nationNames = new HashMap();
    /**
     * Keys are the one-character gender codes "0", "1", "2" and "9". Any other code gives a null
     * ID_GENDER_NAME.
     */
    static private Map genderNames = new HashMap();

    static {
        nationNames.put("01", "");
        nationNames.put("02", "");
        nationNames.put("03", "");
        nationNames.put("04", "");
        nationNames.put("05", "");
        nationNames.put("06", "");
        nationNames.put("07", "");
        nationNames.put("08", "");
        nationNames.put("09", "");
        nationNames.put("10", "");
        nationNames.put("11", "");
        nationNames.put("12", "");
        nationNames.put("13", "");
        nationNames.put("14", "");
        nationNames.put("15", "");
        nationNames.put("16", "");
        nationNames.put("17", "");
        nationNames.put("18", "");
        nationNames.put("19", "");
        nationNames.put("20", "");
        nationNames.put("21", "");
        nationNames.put("22", "");
        nationNames.put("23", "");
        nationNames.put("24", "");
        nationNames.put("25", "");
        nationNames.put("26", "");
        nationNames.put("27", "");
        nationNames.put("28", "");
        nationNames.put("29", "");
        nationNames.put("30", "");
        nationNames.put("31", "");
        nationNames.put("32", "");
        nationNames.put("33", "");
        nationNames.put("34", "");
        nationNames.put("35", "");
        nationNames.put("36", "");
        nationNames.put("37", "");
        nationNames.put("38", "");
        nationNames.put("39", "");
        nationNames.put("40", "");
        nationNames.put("41", "");
        nationNames.put("42", "");
        nationNames.put("43", "");
        nationNames.put("44", "");
        nationNames.put("45", "");
        nationNames.put("46", "");
        nationNames.put("47", "");
        nationNames.put("48", "");
        nationNames.put("49", "");
        nationNames.put("50", "");
        nationNames.put("51", "");
        nationNames.put("52", "");
        nationNames.put("53", "");
        nationNames.put("54", "");
        nationNames.put("55", "");
        nationNames.put("56", "");
        nationNames.put("57", "");
        nationNames.put("98", "");

        genderNames.put("0", "");
        genderNames.put("1", "");
        genderNames.put("2", "");
        genderNames.put("9", "");
    }

    /**
     * len counts bytes, so a field yields len/2 characters, built from the 16-bit values
     * ByteReader returns for each pair. For example, the 30-byte name field gives 15 characters
     * before trimming.
     */
    private static String readAsciiField(byte[] bytes, int offset, int len) {
        String result = "";
        for (int i = offset; i < offset + len; i += 2) {
            result += (char) ByteReader.readInt(false, i, 2, bytes);
        }
        return result.trim();
    }

    /**
     * Puts entries into the caller's map, replacing keys it already holds, or into a new map when
     * null is passed. The offsets add up to 220 before the last field, so a full read covers bytes
     * 0 to 255.
     */
    public static Map fillIdCardFields(byte[] bytes, Map idCard) {
        if (idCard == null) idCard = new HashMap();
        int offset = 0;

        idCard.put("ID_NAME", readAsciiField(bytes, offset, 30));
        offset += 30;

        // The 2-byte field gives a single character, which matches the one-character keys of
        // genderNames.
        String gen = readAsciiField(bytes, offset, 2);
        idCard.put("ID_GENDER_CODE", gen);
        idCard.put("ID_GENDER_NAME", genderNames.get(gen));
        offset += 2;

        // The 4 bytes give two characters, such as "01", which is the key format of nationNames.
        String nat = readAsciiField(bytes, offset, 4);
        idCard.put("ID_NATION_CODE", nat);
        idCard.put("ID_NATION_NAME", nationNames.get(nat));
        offset += 4;

        idCard.put("ID_BIRTHDAY", readAsciiField(bytes, offset, 16).trim());
        offset += 16;

        idCard.put("ID_ADDRESS", readAsciiField(bytes, offset, 70).trim());
        offset += 70;

        idCard.put("ID_NUMBER", readAsciiField(bytes, offset, 36));
        offset += 36;

        idCard.put("ID_ASSIGN_ORG", readAsciiField(bytes, offset, 30));
        offset += 30;

        idCard.put("ID_VALID_FROM", readAsciiField(bytes, offset, 16));
        offset += 16;

        idCard.put("ID_VALID_TO", readAsciiField(bytes, offset, 16));
        offset += 16;

        // Starts at byte 220. offset is not advanced afterwards because this is the last field.
        idCard.put("ID_ADDRESS_NEW", readAsciiField(bytes, offset, 36));

        return idCard;
    }
}
