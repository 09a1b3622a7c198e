/*
 * Opens a TCP connection to the server chosen with setServer, runs the AccessRequester handshake
 * through Connection, then relays one request and its reply per transmit call. Each step reports
 * its state to the StateListener: 5 while connecting, 6 once connected or after a transmit, 8
 * during a transmit, and 4 when closed or failed. setServer must come before connect, and transmit
 * relies on the session that connect leaves set after a 0 result.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.message.Message2;
import com.renletro.net.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 服务器连接，负责连接后台服务器并传输消息
 */
public class ServerConnection {
    private String tag = "ReaderServer";
    /**
     * Starts at 4, the same value disconnect and a failed connect report.
     */
    private int state = 4;
    private Connection session;
    private ReaderServerInfo server;
    private StateListener listener;

    public ServerConnection(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -2 without opening a socket when managerInfo or server is null. Returns 0 and sets
     * state 6 when the AccessRequester handshake accepts, 1 when it refuses (state stays 5), and
     * -1 on any I/O error; on 1 and -1 the socket is closed again.
     */
    public int connect(ManagerInfo managerInfo) {
        if (managerInfo == null || server == null) {
            return -2;
        }

        int error;
        Log.d(tag, "正在连接后台...");
        StorageLogger.writeLog("正在连接后台...");
        Socket socket = new Socket();
        try {
            setState(5);
            socket.setTrafficClass(0x12);
            socket.setReceiveBufferSize(64);
            socket.setSendBufferSize(64);
            socket.setTcpNoDelay(true);
            // Reads block at most 10 seconds and the connect attempt also gives up after 10
            // seconds, each raising an IOException that connect maps to -1.
            socket.setSoTimeout(10_000);
            // bind(null) picks an ephemeral local port and address before connecting.
            socket.bind(null);
            socket.connect(new InetSocketAddress(server.host(), server.port()), 10_000);
            session = Connection.create(socket, null,
                    new AccessRequester(managerInfo, server));
            if (session.accept(null)) {
                setState(6);
                error = 0;
            } else {
                error = 1;
                session.close(true);
                session = null;
            }
        } catch (IOException e) {
            Log.e(tag, "", e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            setState(4);
            error = -1;
        }
        return error;
    }

    public ReaderServerInfo getServer() {
        return server;
    }

    public ServerConnection setServer(ReaderServerInfo server) {
        this.server = server;
        Log.d(tag, "切换后台服务器：" + server);
        return this;
    }

    protected void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.stateChanged(state);
        }
    }

    /**
     * Returns the reply, or null on an IOException; the state goes back to 6 in both cases, and
     * the round-trip time in milliseconds is logged on success.
     */
    public Message2 transmit(Message2 reqMsg) {
        Message2 resMessage;
        try {
            long startTime = System.currentTimeMillis();
            setState(8);
            session.send(reqMsg);
            resMessage = session.receive(reqMsg);
            StorageLogger.writeLog("====网络数据传输  " + (System.currentTimeMillis() - startTime) + "毫秒");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            setState(6);
        }
        return resMessage;
    }

    public void disconnect() {
        if (session != null) {
            session.close(true);
            session = null;
        }
        // State 4 is reported even when no session was open.
        setState(4);
    }

}
