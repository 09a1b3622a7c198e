/*
 * Holds the fields of one protocol frame and converts between them and bytes: parse reads a frame
 * from an array and toBytes writes one. The setters return this so that Connection can chain them
 * while reading. toBytes takes its payload only from getBody, so a subclass that overrides getBody
 * changes what gets written.
 */
package com.renletro.message;

import com.renletro.common.util.ByteReader;
import com.renletro.net.Connection;

import java.io.IOException;

/**
 * 消息基类，提供终端与平台之间传输数据的消息封装，通过{link Connection}对象传输至目标端。
 * <p/>
 * 在协议上，0-1位为起始标志，2-3位为长度（类型、标志及消息体的字节数，低位在前），
 * 4位为类型，5位为标志，其后为消息体，最后一位为校验和。
 *
 */
public class Message2 {

    /**
     * This is the default frame start. parse replaces it with an empty array, so a parsed message
     * serializes without it.
     */
    private byte[] magic = new byte[]{(byte) 0x55, (byte) 0xAA};

    private byte type;

    private byte flag;

    private byte[] body = new byte[0];

    private byte checksum = 0;

    private Connection connection;

    public Message2 setFlag(byte flag) {
        this.flag = flag;
        return this;
    }

    /**
     * Sets the value of field type
     * @param type the type to set
     */
    public Message2 setType(byte type) {
        this.type = type;
        return this;
    }

    public Message2 setMagic(byte... magic) {
        this.magic = magic;
        return this;
    }

    public Message2 setChecksum(byte checksum) {
        this.checksum = checksum;
        return this;
    }

    public void parse(byte[] bytes) throws IOException {
        parse(bytes, 0);
    }

    /**
     * 从{@code bytes}中起始位置为{@code offset}处解析一个消息，解析后起始标志被置为空。
     * @param offset    解析起始下标
     */
    public void parse(byte[] bytes, int offset) throws IOException {
        if (offset <= 0) offset = 0;
        // Seven bytes is the smallest frame from offset: two magic bytes, two length bytes, type,
        // flag and checksum, with an empty body.
        if (bytes == null || (bytes.length - offset) < 7) {
            throw new IOException("数据格式不正确，长度应当大于7");
        }
        this.setMagic(new byte[]{});

        // The length counts type, flag and body, so the body is len - 2 bytes and the checksum
        // sits at offset + len + 4. For offset 0 and len 5, the body is bytes 6 to 8, the checksum
        // is byte 9, and the array must hold at least 10 bytes.
        int len = ByteReader.readInt(false, offset + 2, 2, bytes);
        if (len + offset + 6 - 2 >= bytes.length) {
            throw new IOException("数据格式不正确，长度超出数据");
        }
        this.type = bytes[offset + 4];
        this.flag = bytes[offset + 5];
        // Goes through the overridable setBody, so a subclass can decode the body slice.
        this.setBody(offset + 6, len - 2, bytes);
        this.checksum = bytes[len + offset + 6 - 2];
    }

    public byte getType() {
        return type;
    }

    /**
     * Sets the value of field body
     * @param body the body to set
     */
    public Message2 setBody(byte... body) {
        return this.setBody(0, body.length, body);
    }

    /**
     * Sets the value of field body
     * @param body the body to set
     */
    public Message2 setBody(int index, int length, byte... body) {
        // Clamps the length to what the array holds: index 6 with length 10 on 12 bytes copies 6.
        // A negative result leaves the body unchanged.
        if (index + length > body.length) length = body.length - index;
        if (length >= 0) {
            this.body = new byte[length];
            System.arraycopy(body, index, this.body, 0, length);
        }
        return this;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Sets the value of field connection
     * @param connection the connection to set
     */
    public Message2 setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public byte getFlag() {
        return flag;
    }

    public byte[] toBytes() {
        byte[] data = this.getBody();

        /*
             magic 2, length 2, type 1, flag 1, data, checksum 1
         */
        byte[] ret = new byte[magic.length + 2 + 2 + data.length + 1];
        // The capacity covers magic, two length bytes, type, flag, body and checksum. A two-byte
        // magic with a three-byte body gives 10.
        System.arraycopy(magic, 0, ret, 0, magic.length);

        int pos = 0 + magic.length;
        // The length field is the body length plus two for type and flag, which matches what parse
        // expects.
        System.arraycopy(ByteReader.writeInt(data.length + 2, false), 0, ret, pos, 2);
        pos += 2;

        ret[pos] = this.type;
        pos++;

        ret[pos] = this.flag;
        pos++;

        System.arraycopy(data, 0, ret, pos, data.length);
        ret[ret.length - 1] = this.checksum;
        return ret;
    }

    /**
     * Connection logs the frame bytes of messages whose type is in this set.
     */
    public boolean needsReply() {
        return this.type == (byte) 0x90
                            || this.type == (byte) 0xA5
                            || this.type == (byte) 0xA4
                            || this.type == (byte) 0xF2
                            || this.type == (byte) 0xA6
                            || this.type == (byte) 0xA7;
    }

}
