package standin;

import com.renletro.icardreader.codec.HexUtil;
import com.renletro.message.Message2;
import com.renletro.message.TextMessage;
import com.renletro.net.Connection;
import com.renletro.reader.crypto.CardDecryptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the ID-card decode server (senter-online.cn:10002, which can't be had), on
 * 127.0.0.1, speaking the reader library's protocol. The access request gets HEAD.CODE 0 and an
 * ACCESS_ID when its account and password (CardDecryptor with the key) match those the server
 * was given, CODE 1 when not. Then: the reader's open-card reply (0x90, the card's text block
 * and photo) is answered with A4, the reader's A4 with A5, and its A5 with F2, whose body is the
 * card laid out as ReaderDriver reads it (text block at 3, photo length low byte first at 260,
 * photo at 262), encrypted with the key.
 */
public class DecodeServer {

    private static DecodeServer running;

    private final ServerSocket server;
    private volatile String account;
    private volatile String password;
    private volatile byte[] key;

    private DecodeServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the server on the port once; each call sets the account that it accepts. */
    public static synchronized DecodeServer up(int port, String account, String password, String keyHex)
            throws IOException {
        if (running == null) {
            running = new DecodeServer(port);
            Thread acceptor = new Thread(running::accept, "decode-server");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        running.account = account;
        running.password = password;
        running.key = HexUtil.hexStringToBytes(keyHex);
        return running;
    }

    private void accept() {
        while (true) {
            try {
                final Socket socket = server.accept();
                Thread session = new Thread(() -> serve(socket), "decode-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Connection connection = Connection.create(socket, null, null);
        try {
            Message2 first = connection.receive();
            boolean granted = first instanceof TextMessage && granted((TextMessage) first);
            TextMessage answer = new TextMessage();
            answer.setBody(("{\"HEAD\":{\"CODE\":" + (granted ? 0 : 1) + "},\"BODY\":{\"ACCESS_ID\":\""
                    + (granted ? UUID.randomUUID() : "") + "\"}}").getBytes("UTF-8"));
            connection.send(answer.setType((byte) 0));
            byte[] card = new byte[256];
            while (granted) {
                Message2 message = connection.receive();
                Message2 reply = new Message2().setFlag((byte) 0);
                switch (message.getType() & 0xFF) {
                    case 0x90:
                        card = message.getBody();
                        reply.setType((byte) 0xA4).setBody(new byte[8]);
                        break;
                    case 0xA4:
                        reply.setType((byte) 0xA5).setBody(new byte[8]);
                        break;
                    case 0xA5:
                        reply.setType((byte) 0xF2).setBody(new CardDecryptor().process(cardData(card), key));
                        break;
                    default:
                        return;
                }
                connection.send(reply);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connection.close(false);
        }
    }

    private boolean granted(TextMessage access) {
        Object hex = access.getField("ACCESS_PASSWORD");
        byte[] clear = hex == null ? null : new CardDecryptor().decrypt(HexUtil.hexStringToBytes(hex.toString()), key);
        return account.equals(access.getField("ACCESS_ACCOUNT"))
                && Arrays.equals(password.getBytes(), clear);
    }

    /** The reader's block and photo as ReaderDriver reads them. */
    static byte[] cardData(byte[] fromReader) {
        int photoLength = Math.max(0, fromReader.length - 256);
        byte[] data = new byte[262 + photoLength];
        System.arraycopy(fromReader, 0, data, 3, Math.min(256, fromReader.length));
        data[260] = (byte) photoLength;
        data[261] = (byte) (photoLength >> 8);
        System.arraycopy(fromReader, 256, data, 262, photoLength);
        return data;
    }
}
