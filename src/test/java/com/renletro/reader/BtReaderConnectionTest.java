/*
 * Runs BtReaderConnection over a Robolectric RFCOMM socket whose streams are piped to a peer
 * thread. transmit is expected to return the peer's reply, then to return null once the peer has
 * gone silent, and stop is expected to bring the state back to 0.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.renletro.message.Message2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BtReaderConnectionTest {

    @Test
    public void transmitAnswersThePeersReplyAndNullWhenItStaysSilent() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("8C:DE:52:F0:7D:66")
                .createRfcommSocketToServiceRecord(ReaderDriver.SERIAL_PORT_UUID);
        // The sink receives what the connection writes, and whatever is written to the feeder is
        // what the connection reads.
        final PipedInputStream fromApp = shadowOf(socket).getOutputStreamSink();
        final PipedOutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        BtReaderConnection connection = new BtReaderConnection(null);
        connection.connected(socket);
        assertEquals(3, connection.getState());

        // The peer answers the first message with type + 1 and then stays silent.
        Thread peer = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromApp);
                byte[] head = new byte[4];
                in.readFully(head);
                // The low length byte plus one covers the counted bytes and the trailing byte. For
                // the sent message, which has no body, the length is 2, so 3 bytes are read and
                // rest[0] is its type 0x11.
                byte[] rest = new byte[(head[2] & 0xFF) + 1];
                in.readFully(rest);
                Message2 reply = new Message2().setType((byte) (rest[0] + 1)).setBody((byte) 9, (byte) 8);
                toApp.write(reply.toBytes());
                toApp.flush();
            } catch (IOException ignored) {
            }
        });
        peer.start();

        Message2 reply = connection.transmit(new Message2().setType((byte) 0x11));
        assertEquals(0x12, reply.getType());
        assertEquals(2, reply.getBody().length);

        // The peer thread ends after one reply, so this transmit gets no answer and must give up
        // with null rather than block.
        assertNull(connection.transmit(new Message2().setType((byte) 0x13)));
        connection.stop();
        assertEquals(0, connection.getState());
    }
}
