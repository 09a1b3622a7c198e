package com.renletro.icardreader.codec;

public class HexUtil {

    private static byte parseHexNibble(char hexNibble) {
        return (byte) "0123456789ABCDEF".indexOf(hexNibble);
    }

    /**
     * 格式化字节数组为字节字符串
     * <p/>
     * 功能说明:格式化字节数组为字节字符串
     * <p/>
     *
     * @param buffer 需要格式化的字节数组
     * @param start  需要格式化的字节起始位置
     * @param len    需要格式化的字节长度
     * @return String
     */
    public static String hexDump(byte[] buffer, int start, int len) {

        return hexDumpLines(buffer, start, len, 16, true);
    }


    /**
     * 格式化字节数组为字符串，格式为字节码形式
     * <p/>
     * 功能说明:格式化字节数组为字符串，格式为字节码形式
     * <p/>
     *
     * @param bs    需要格式化的字节数组
     * @param split 每隔多少字节插入一个空格，小于0时按4处理
     * @param start 需要格式化的字节起始位置
     * @param len   需要格式化的字节长度
     * @return 格式化后的字符串，数组为空时返回null
     */
    public static String toHexString(byte[] bs, int split, int start, int len) {
        StringBuilder sb = new StringBuilder("");

        if (bs != null && bs.length > 0) {
            if (split < 0) split = 4;

            for (int i = start; i < start + len && i < bs.length; i++) {
                if (split > 0 && ((i - start) % split == 0) && i > start) sb.append(" ");

                String str = Integer.toHexString(bs[i] & 0xFF);

                if (str.length() < 2) {
                    //位数不满2，如果为1则再添加0，如果是0则写入00
                    sb.append('0');
                }

                sb.append(str.toUpperCase());
            }
        } else {
            return null;
        }

        return sb.toString();
    }


    /**
     * 功能说明:格式化字节数组为带偏移地址的16进制字符串，可附带ASCII码
     * <p/>
     *
     * @param buffer      字节数组
     * @param start       字节数组的起始位置
     * @param len         格式化的字节长度
     * @param oneLine     每行格式化的字节数
     * @param asciiOnline 是否在每行后显示ASCII码
     * @return
     */
    public static String hexDumpLines(byte[] buffer, int start, int len, int oneLine, boolean asciiOnline) {
        StringBuilder buf = new StringBuilder();

        if (len <= 0) len = buffer.length - start;
        int lineLen = (oneLine <= 0 || oneLine > len) ? len : oneLine;

        //以字节为单位读取字节流，并进行格式化处理
        for (int b = start; b < start + len && b < buffer.length; b += lineLen) {
            //获取每行的起始地址
            String offsetAdrr = Integer.toHexString(b);
            if (offsetAdrr.length() < 6) {
                for (int i = offsetAdrr.length(); i < 6; i++)
                    offsetAdrr = "0" + offsetAdrr;
            }

            //字节流转换为16进制格式的字符串
            String lines = hexRowLine(buffer, b, lineLen, lineLen, asciiOnline);
            buf.append("").append(offsetAdrr.toUpperCase())
                    .append(" ")
                    .append(lines)
                    .append((oneLine <= 0) ? "" : "\n");
        }

        return buf.toString();
    }

    /**
     * 将16进制的字符窜转为字节数组
     * <p/>
     * 功能说明:将16进制的字符窜转为字节数组
     * <p/>
     *
     * @param hex 16进制字符串
     * @return 字节数组，字符串为空时返回null
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] buf = null;
        if (hex != null && !hex.equals("")) {

            hex = hex.toUpperCase();
            int len = hex.length() / 2;
            buf = new byte[len];
            char[] chars = hex.toCharArray();


            for (int i = 0; i < len; i++) {
                //偶数位左移4位，奇数位直接与偶数位合并，得到该值的字节位
                buf[i] = (byte) (parseHexNibble(chars[i * 2]) << 4 | parseHexNibble(chars[i * 2 + 1]));
            }
        }
        return buf;
    }

    /**
     * 格式化一行字节为16进制字符串，可附带ASCII码
     * <p/>
     * 功能说明:不足一行的部分用空格补齐
     * <p/>
     *
     * @param buffer      字节数组
     * @param start       起始位置
     * @param len         本行读取的字节数
     * @param oneLine     每行应显示的字节数
     * @param asciiOnline 是否显示ASCII码
     * @return
     */
    private static String hexRowLine(byte[] buffer, int start, int len, int oneLine, boolean asciiOnline) {
        String hex = "", ascii = "";
        byte b = 0;

        //以字节为单位进行Hex便利，直到指定结束位置或者到数组末尾
        int i = start;
        for (i = start; (i < start + len) && (i < buffer.length); i++) {
            b = buffer[i];
            String s = Integer.toHexString(b).toUpperCase();

            if (s.length() < 2)
                s = "0" + s;
            else if (s.length() > 2) {
                s = s.substring(s.length() - 2, s.length());
            }

            hex += s + " ";

            if (asciiOnline) {
                //可显示字符判断，其余显示为"."
                boolean printable = (b >= '!') && (b != '`') && (b <= '~');

                ascii += (printable) ? (char) b : ".";
            }
        }

        if (i < start + oneLine) {
            //不足位的部分，用空格补齐
            for (; i < start + oneLine; i++) {
                hex += "   ";
            }
        }

        return (asciiOnline) ? (hex + "    " + ascii) : hex;
    }
}
