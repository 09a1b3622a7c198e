/*
 * Wraps one socket, or a bare pair of data streams, and moves Message2 frames across it: receive
 * reads a frame through readMessage and send writes one through writeMessage. An optional Cipher
 * transforms only the body in each direction. close can send a disconnect frame before it releases
 * the socket or streams, and after that send fails with an IOException.
 */
package com.renletro.net;

import com.sun.istack.internal.NotNull;
import com.renletro.common.util.ByteReader;
import com.renletro.common.util.TokenGenerator;
import com.renletro.protocol.codec.MessageFactory;
import com.renletro.message.Message2;
import com.renletro.message.TextMessage;
import com.renletro.icardreader.codec.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 作为通信的基础连接对象，每次与某一个终端的连接由一个{link Connection}对象表示，
 * 在{link Connection}对象中通过数据流与目标终端进行消息的传输，
 * 并且通过{link Message2}对象表示具体的消息。
 *
 */
public class Connection {

    /** 用于区分每个Connection对象的ID值 */
    protected String token;

    /** 消息加密机制 */
    protected Cipher cipher;

    /** 消息拦截器 */
    protected Interceptor interceptor;

    protected String remoteHost;

    protected int remotePort;

    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    private Map attributes = new HashMap();

    private Connection() {
        this(null, null, null);
    }

    /**
     * If opening the streams fails, the error is logged and the streams stay null, so send then
     * throws. The cipher is attached last, once the other fields are set.
     */
    protected Connection(Socket socket, Cipher cipher, Interceptor interceptor) {
        this.token = TokenGenerator.generate();

        this.socket = socket;
        if (this.socket != null) {
            try {
                this.input = new DataInputStream(socket.getInputStream());
                this.output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException ex) {
                AppLog.createErrorLog("", ex);
            }
            this.remoteHost = socket.getInetAddress().getHostAddress();
            this.remotePort = socket.getPort();
        }
        this.cipher = cipher;
        this.interceptor = interceptor;
        if (this.cipher != null) this.cipher.attach(this);
    }

    public static Connection wrap(DataInputStream input, DataOutputStream output) {
        // Wrapped connections have no socket, cipher or interceptor, so close shuts the streams
        // directly and remoteHost stays null.
        Connection connection = new Connection();
        connection.input = input;
        connection.output = output;
        return connection;
    }

    /**
     * 在指定的{@code socket}上创建{link Connection}，使用指定的加密机制和消息拦截器。
     */
    public static Connection create(@NotNull Socket socket, Cipher cipher, Interceptor interceptor) {
        return new Connection(socket, cipher, interceptor);
    }

    /**
     * connection must be non-null because its cipher is read. readFully blocks until the requested
     * bytes arrive, or throws at end of stream.
     */
    public static Message2 readMessage(Message2 message, DataInputStream dis, Connection connection)
            throws IOException {
        if (dis == null) throw new IOException("无法获取输入流");
        byte[] magic = new byte[2];
        dis.readFully(magic);

        byte[] lenBytes = new byte[2];
        dis.readFully(lenBytes);
        int len = ByteReader.readInt(false, 0, 2, lenBytes);
        // The length includes type and flag, so a value under 2 would give a negative body size.
        if (len < 2) throw new IOException("数据格式不正确，长度应当不小于2");

        byte type = dis.readByte();
        byte flag = dis.readByte();
        if (message == null) {
            message = MessageFactory.create(type).setConnection(connection);
        } else {
            message.setConnection(connection);
        }
        byte[] body = new byte[len - 2];
        dis.readFully(body);
        // Decryption happens before setBody, so a TextMessage parses plaintext JSON.
        if (connection.cipher != null) body = connection.cipher.decrypt(body);
        byte cksum = dis.readByte();
        message.setType(type).setFlag(flag)
                .setMagic(magic).setChecksum(cksum)
                .setBody(body);
        if (message.needsReply()) {
            // The logged bytes are rebuilt by toBytes with the decrypted body, not the bytes as
            // received.
            AppLog.createDataLog(message.toBytes()).log(connection.remoteHost + "");
        }
        return message;
    }

    public static void writeMessage(Connection connection, Message2 message, DataOutputStream output) throws IOException {
        byte[] body = message.getBody();
        byte[] bytes = message.toBytes();
        if (connection.cipher != null) {
            // toBytes totals magic + 4 + body + 1, so cutting the body length plus 5 leaves
            // exactly the magic: a 10-byte frame with a 3-byte body keeps 2. The length field is
            // recomputed for the encrypted body, and the original checksum byte is kept.
            byte[] encode = connection.cipher.encrypt(body);
            // 加密的是发出的副本，消息本身不变（文本消息不会解析密文，重发时也不会再加密一次）
            bytes = new Message2().setMagic(Arrays.copyOf(bytes, bytes.length - body.length - 5))
                    .setType(message.getType()).setFlag(message.getFlag())
                    .setChecksum(bytes[bytes.length - 1]).setBody(encode).toBytes();
        }
        output.write(bytes, 0, bytes.length);
        output.flush();
        if (message.needsReply()) {
            // Unlike readMessage, this logs the bytes as sent, which are encrypted when a cipher
            // is set.
            AppLog.createDataLog(bytes).log(connection.remoteHost + "");
        }
    }

    public Connection setAttribute(String name, Object value) {
        this.attributes.put(name, value);
        return this;
    }

    public Message2 receive() throws IOException {
        return receive(null);
    }

    /**
     * 终端被动接收数据消息。
     * @param message 用于构建待接收的消息对象
     * @return 接收到的消息
     * @throws IOException
     */
    public Message2 receive(Message2 message) throws IOException {
        return Connection.readMessage(message, input, this);
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * 发送指定的消息，此方法是阻塞方式。
     * @param message   需发送的消息
     * @throws IOException
     */
    public void send(Message2 message) throws IOException{
        if (output == null) throw new IOException("无法获取输出流");
        if (message == null) throw new IOException("");
        writeMessage(this, message, output);
    }

    /**
     * 断开指定的连接。在调的时候可以指定是否向对端发送断开协议。
     *
     * @param send  是否发送断开协议到对端
     */
    public void close(boolean send) {
        try {
            if (send) {
                // Sends an empty-bodied frame of type 0xFF. A send failure is only logged, and the
                // close still proceeds.
                send(new Message2().setType((byte) 0xFF));
            }
        } catch (IOException ex) {
            AppLog.createErrorLog("", ex);
        } finally {
            try {
                if (socket != null) {
                    // Closing the socket also closes its streams, so the streams are closed
                    // directly only for wrapped connections.
                    socket.close();
                } else {
                    if (input != null) input.close();
                    if (output != null) output.close();
                }
            } catch (IOException ex) {
                // nothing to do
            }
            // Nulling the streams makes later send or receive calls throw an IOException.
            input = null;
            output = null;
            socket = null;
        }
    }

    public boolean accept(TextMessage message) {
        // With no interceptor, every message is accepted.
        if (interceptor == null) return true;
        return interceptor.intercept(this, message);
    }

}
