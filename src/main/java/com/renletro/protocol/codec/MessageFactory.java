package com.renletro.protocol.codec;

import com.renletro.message.Message2;
import com.renletro.message.TextMessage;

/**
 * The message object for a type read off the wire.
 */
public class MessageFactory {

    /** Type of the key-value text messages. */
    public static final byte TEXT = 0;

    public static Message2 create(byte type) {
        if (type == TEXT) {
            return new TextMessage();
        }
        return new Message2();
    }
}
