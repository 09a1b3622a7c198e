package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renletro.message.Message2;
import com.renletro.net.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the "xintong" Bluetooth ID-card reader (a device, not rebuilt here), as a
 * Robolectric shadow of BluetoothDevice: each RFCOMM socket to {@link #ADDRESS} is answered by
 * the reader, in the reader library's frames; a socket to any other address fails to connect.
 * The open-card request 0x90 is answered with the placed card ({@link PlacedCard}): its 256-byte
 * text block (UCS-2, low byte first, laid out as IdCardParser reads it) and its photo, or with a
 * failure flag when no card is placed. Every other request (the server's A4, A5, SIM commands) is
 * answered with its own type and status 90 00.
 */
@Implements(BluetoothDevice.class)
public class XintongReader extends ShadowBluetoothDevice {

    public static final String ADDRESS = "8C:DE:52:F0:7D:66";
    private static final int[] FIELD_LENGTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket link = Shadow.extract(socket);
        if (ADDRESS.equals(device.getAddress())) {
            serve(Connection.wrap(new DataInputStream(link.getOutputStreamSink()),
                    new DataOutputStream(link.getInputStreamFeeder())));
        } else {
            link.setConnectException(new IOException("no reader at " + device.getAddress()));
        }
        return socket;
    }

    private static void serve(final Connection link) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        link.send(answer(link.receive()));
                    }
                } catch (IOException closed) {
                    // the app closed the link
                }
            }
        }, "xintong-reader");
        reader.setDaemon(true);
        reader.start();
    }

    static Message2 answer(Message2 request) {
        Message2 reply = new Message2().setType(request.getType()).setFlag((byte) 0);
        if (request.getType() != (byte) 0x90) {
            return reply.setBody((byte) 0x90, (byte) 0x00);
        }
        PlacedCard card = PlacedCard.current();
        if (card == null) {
            return reply.setFlag((byte) 0x80);
        }
        byte[] block = textBlock(card);
        byte[] body = new byte[block.length + card.photo.length];
        System.arraycopy(block, 0, body, 0, block.length);
        System.arraycopy(card.photo, 0, body, block.length, card.photo.length);
        return reply.setBody(body);
    }

    static byte[] textBlock(PlacedCard card) {
        String[] values = {card.name, card.gender, card.nation, card.birth, card.address, card.number,
                card.authority, card.validFrom, card.validTo, ""};
        byte[] block = new byte[256];
        int at = 0;
        for (int f = 0; f < values.length; f++) {
            for (int i = 0; i < FIELD_LENGTHS[f] / 2; i++) {
                char c = i < values[f].length() ? values[f].charAt(i) : ' ';
                block[at++] = (byte) c;
                block[at++] = (byte) (c >> 8);
            }
        }
        return block;
    }
}
