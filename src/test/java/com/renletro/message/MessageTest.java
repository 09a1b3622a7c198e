/*
 * Checks Message2 framing: toBytes writes 0x55 0xAA, a little-endian length of the counted bytes,
 * those bytes and one trailing byte, and parse reads the fields back. The second test joins a
 * writer and a reader Connection with a pipe and expects a TextMessage to arrive as a TextMessage
 * with its fields intact.
 */
package com.renletro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.net.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void toBytesWritesTheLengthLowByteFirstAndParseReadsItBack() throws Exception {
        // A 300-byte body makes the length 302, which is above 255, so both length bytes matter
        // and their order is tested.
        Message2 message = new Message2().setType((byte) 0x90).setFlag((byte) 1).setChecksum((byte) 7)
                .setBody(new byte[300]);
        byte[] bytes = message.toBytes();
        assertEquals(0x55, bytes[0] & 0xFF);
        assertEquals(0xAA, bytes[1] & 0xFF);
        // 302 = 0x012E: type, flag and 300 body bytes, low byte first
        assertEquals(0x2E, bytes[2] & 0xFF);
        assertEquals(0x01, bytes[3] & 0xFF);
        // 307 = 2 marker bytes + 2 length bytes + 302 counted bytes + 1 trailing byte.
        assertEquals(307, bytes.length);

        Message2 parsed = new Message2();
        parsed.parse(bytes);
        assertEquals((byte) 0x90, parsed.getType());
        assertEquals(1, parsed.getFlag());
        assertEquals(300, parsed.getBody().length);
    }

    @Test
    public void textMessageCrossesAConnectionIntact() throws Exception {
        // Both ends run on this one thread, so the whole encoded message must fit in the 4096-byte
        // pipe buffer, or send would never return.
        PipedInputStream in = new PipedInputStream(4096);
        PipedOutputStream out = new PipedOutputStream(in);
        Connection writer = Connection.wrap(null, new DataOutputStream(out));
        Connection reader = Connection.wrap(new DataInputStream(in), null);

        TextMessage sent = new TextMessage();
        sent.putField("ACCESS_ACCOUNT", "acc").putField("NET_DELAY", 12).setType((byte) 0).setFlag((byte) 3);
        writer.send(sent);

        // Only bytes cross the pipe, so the TextMessage class has to be recognised from them on
        // the receiving side.
        Message2 received = reader.receive();
        assertTrue(received instanceof TextMessage);
        TextMessage text = (TextMessage) received;
        assertEquals(0, text.getType());
        assertEquals(3, text.getFlag());
        assertEquals("acc", text.getField("ACCESS_ACCOUNT"));
        assertEquals(12, text.getField("NET_DELAY"));
        assertEquals(null, text.getCode());
    }
}
