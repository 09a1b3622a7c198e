package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renletro.message.Message2;
import com.renletro.net.Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth link to the reader. Messages are written by a WriteProxy and each reply is read by
 * a ReadProxy; transmit waits for that reply. States: 0 none, 2 connecting, 3 connected.
 */
public class BtReaderConnection {

    final String TAG = "BtReaderConnection";
    private static final long CONNECT_TIMEOUT = 15000;
    private static final long REPLY_TIMEOUT = 5000;

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    volatile ConnectThread connectThread;
    Connection output;
    final List<Message2> writeQueue = new ArrayList<Message2>();
    final Object writeLock = new Object();
    final Object readSignal = new Object();

    private final StateListener listener;
    private final Object stateLock = new Object();
    private final Object replyLock = new Object();
    private int state;
    private boolean failed;
    private Message2 reply;
    /** The reader last named, kept for the class so that a fresh connection reconnects to it. */
    private static String address;
    private BluetoothSocket socket;
    private ReadProxy readProxy;
    private WriteProxy writeProxy;

    public BtReaderConnection(StateListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {
        synchronized (stateLock) {
            this.state = state;
            stateLock.notifyAll();
        }
        if (listener != null) listener.stateChanged(state);
    }

    /** Connects to the bonded reader at this address; 0 when connected, -1 when not. */
    public int connect(String address) {
        BtReaderConnection.address = address;
        return connect();
    }

    /** Connects to the last address again; 0 when connected, -1 when not. */
    public int connect() {
        if (address == null || adapter == null) return -1;
        stop();
        failed = false;
        setState(2);
        connectThread = new ConnectThread(this, adapter.getRemoteDevice(address));
        connectThread.start();
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        synchronized (stateLock) {
            while (state == 2 && !failed && System.currentTimeMillis() < end) {
                try {
                    stateLock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return state == 3 ? 0 : -1;
    }

    void connected(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        output = Connection.wrap(new DataInputStream(socket.getInputStream()),
                new DataOutputStream(socket.getOutputStream()));
        readProxy = new ReadProxy(this);
        writeProxy = new WriteProxy(this);
        readProxy.start();
        writeProxy.start();
        setState(3);
    }

    void connectionFailed() {
        StorageLogger.writeLog("连接阅读器失败");
        synchronized (stateLock) {
            failed = true;
        }
        setState(0);
    }

    /** Sends the message and waits for the reader's reply; null when none comes in time. */
    public synchronized Message2 transmit(Message2 message) {
        synchronized (replyLock) {
            reply = null;
        }
        synchronized (writeLock) {
            writeQueue.add(message);
            writeLock.notifyAll();
        }
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (replyLock) {
            while (reply == null && System.currentTimeMillis() < end) {
                try {
                    replyLock.wait(Math.max(1, Math.min(100, end - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    break;
                }
                // ReadProxy reads only on a signal that finds it waiting; WriteProxy's may have come
                // before it waited again, so it is signalled again every 100 ms without a reply.
                if (reply == null) {
                    synchronized (readSignal) {
                        readSignal.notifyAll();
                    }
                }
            }
            Message2 result = reply;
            reply = null;
            return result;
        }
    }

    /** Reads one reply of the reader, as ReadProxy asks after each message written. */
    void readMessage() {
        try {
            Message2 message = output.receive();
            synchronized (replyLock) {
                reply = message;
                replyLock.notifyAll();
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
            StorageLogger.writeLog("读取阅读器应答失败 " + e.getMessage());
        }
    }

    /** Drops queued messages and a reply nobody waits for. */
    public void reset() {
        synchronized (writeLock) {
            writeQueue.clear();
        }
        synchronized (replyLock) {
            reply = null;
        }
    }

    public void stop() {
        if (readProxy != null) readProxy.requestStop();
        if (writeProxy != null) writeProxy.requestStop();
        readProxy = null;
        writeProxy = null;
        ConnectThread thread = connectThread;
        if (thread != null) thread.cancel();
        connectThread = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
            socket = null;
        }
        output = null;
        if (state != 0) setState(0);
    }
}
