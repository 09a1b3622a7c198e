/*
 * Drives an identity-card read over a USB reader that relays its messages through a remote server.
 * authWithTimeout runs runAuthLoop on a new thread. runAuthLoop calls transactOnce once and then
 * retries as the policy allows; each call reads the device serial, updates the manager, starts a
 * TransmitThread and waits on transactLock until that thread ends its round. On success
 * TransmitThread calls back into parseIdCard, which decrypts the payload with the key parsed in
 * the constructor and hands text, fields and photo to the IdCardListener. openReader must succeed
 * first, because every reader command passes ensureConnected, which demands reader state 3.
 */
package com.renletro.reader;

import android.content.Context;
import android.util.Log;

import com.renletro.icardreader.codec.HexUtil;
import com.renletro.icardreader.codec.IdCardParser;
import com.renletro.message.Message2;
import com.renletro.reader.crypto.CardDecryptor;

import java.io.IOException;
import java.util.Map;

public class OtgReaderDriver {
    /**
     * Decryption key bytes, parsed from the hex string in managerInfo when the driver is built and
     * used by parseIdCard.
     */
    private byte[] key;
    private UsbReader usbReader = null;
    private RetryPolicy retryPolicy;
    ReaderManagerService managerService;
    IdCardListener listener;
    ManagerInfo managerInfo;
    StateListener stateListener;
    /**
     * Reset to -1 by authWithTimeout, overwritten by transactOnce with the TransmitThread timeout,
     * then reported through onNetDelayChange.
     */
    long netDelay;
    /**
     * Shared with TransmitThread, whose finally block notifies it to end the wait in transactOnce.
     */
    Object transactLock = new Object();
    /**
     * Guards the handoff of managerService: runAuthLoop waits on it while managerService is null,
     * and transactOnce notifies it after installing one.
     */
    private Object managerLock = new Object();

    public OtgReaderDriver(Context context, IdCardListener listener,
                           StateListener stateListener, RetryPolicy retryPolicy, ManagerInfo managerInfo) {
        this.listener = listener;
        this.stateListener = stateListener;
        this.retryPolicy = retryPolicy;
        this.managerInfo = managerInfo;
        usbReader = new UsbReader(context);
        initManager();
        key = HexUtil.hexStringToBytes(managerInfo.key());
    }

    /**
     * The decrypted buffer holds 256 bytes of card text from offset 3, a 16-bit photo length at
     * offsets 260 and 261, and the photo itself from offset 262. Text and parsed fields reach the
     * listener before the photo does.
     */
    void parseIdCard(Message2 message) {
        CardDecryptor decryptor = new CardDecryptor();
        byte[] result = decryptor.decrypt(message.getBody(), key);

        byte[] info = new byte[256];
        System.arraycopy(result, 3, info, 0, info.length);

        Map<String, String> idCard = IdCardParser.fillIdCardFields(info, null);
        if (listener != null) {
            listener.idInfoText(info);
            listener.idInfo(idCard);
        }

        // Low byte first: bytes 0x00 and 0x04 at offsets 260 and 261 give 1024.
        int length = (result[260] & 0xff) + ((result[261] & 0xff) << 8);
        // Continuing the example, a 1200-byte buffer has only 938 bytes after offset 262, so the
        // photo is clamped to 938; the clamp also keeps the length from going below zero.
        length = Math.max(0, Math.min(length, result.length - 262));

        byte[] imageData = new byte[length];
        System.arraycopy(result, 262, imageData, 0, imageData.length);

        if (listener != null) {
            listener.idImage(imageData);
        }
    }

    private void initManager() {
        managerService = ReaderManagerService.getManager()
                .setManagerInfo(managerInfo);

        if (stateListener != null) {
            // Reports state 0 and then 4 to the state listener, once per driver.
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * openReader sets state 3 after a successful open; a missing reader or any other state throws
     * here, with the state logged first.
     */
    private void ensureConnected() throws IOException {
        if (usbReader == null || usbReader.getState() != 3) {
            if (usbReader != null) {
                StorageLogger.writeLog("reader state: " + usbReader.getState());
            } else {
                StorageLogger.writeLog("reader null");
            }
            throw new IOException("阅读器未连接");
        }
    }

    /**
     * 认证，失败时按重试策略重试
     */
    final int runAuthLoop() {
        GuidManager.getInstance().generateGuid();
        // -10 stays the result if the wait for managerService is interrupted.
        int status = -10;
        try {
            synchronized (managerLock) {
                if (managerService == null) {
                    // Woken when another thread's transactOnce notifies managerLock after
                    // installing a manager service.
                    managerLock.wait();
                }
            }
            if (managerService != null) {
                status = transactOnce();
                // Codes -8, -10 and -11 end the run without retries, as does success (0); any
                // other code falls into the retry loop.
                if (status == -8 || status == -10 || status == -11) {
                    return status;
                }
                if (status == 0) {
                    return status;
                }
                // tries counts retries from 1; a retryPolicy that allows tries 1 and 2 gives at
                // most three transactions, each retry preceded by a 50 ms pause, and a null policy
                // means no retries.
                int tries = 0;
                do {
                    tries++;
                    try {
                        Thread.sleep(50L);// 认证失败后等待50ms继续重试
                    } catch (InterruptedException ignored) {
                    }
                    if (retryPolicy == null || !retryPolicy.tryAgain(tries)) {
                        break;
                    }
                    status = transactOnce();
                    if (status == -8 || status == -10 || status == -11) {
                        break;
                    }
                    if (status == 0) {
                        break;
                    }
                } while (true);
            }
        } catch (InterruptedException e) {
            Log.e("OTGReaderDrvier", "", e);
            StorageLogger.writeLog(e.getMessage());
        }
        return status;
    }

    /**
     * Returns -1 without a reader; otherwise the result and delay are those that the
     * TransmitThread round wrote.
     */
    private int transactOnce() {
        if (usbReader == null) {
            return -1;
        }
        ServerConnection serverConnection = new ServerConnection(stateListener);
        TransmitThread transmitThread = new TransmitThread(this, usbReader, serverConnection);
        try {
            String deviceSn = readDeviceSn();
            // "FFFFFFFFFF" substitutes for a null or empty serial, for example when the reader's
            // reply has no body.
            if (deviceSn == null || deviceSn.length() == 0) {
                deviceSn = "FFFFFFFFFF";
            }
            if (managerInfo != null) {
                // Replaces the manager's info with one carrying this serial and tags the log with
                // it; any failure in this block is only logged, and the round still runs.
                managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo.deviceSn(deviceSn));
                StorageLogger.setTag(managerInfo.deviceSn());
            }
            synchronized (managerLock) {
                managerLock.notifyAll();
            }
        } catch (Exception e) {
            Log.e("OTGReaderDrvier", "", e);
            StorageLogger.writeLog(e.getMessage());
        }
        try {
            // TransmitThread notifies transactLock in its finally block, so every exit from run
            // ends this wait; it starts while transactLock is held, so that notify cannot come first.
            // 等待一轮动作完成
            synchronized (transactLock) {
                transmitThread.start();
                transactLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // 退出
            usbReader.queryVersion();
            serverConnection.disconnect();
        }
        // Both values are read only after the wait returns, once the thread has written them.
        netDelay = transmitThread.getTimeout();
        return transmitThread.getResult();
    }

    /**
     * 循环请求服务器，直到超时 或 完成
     *
     * @param timeout 超时时间
     * @return 完成状态码
     */
    public int authWithTimeout(long timeout) throws IOException {
        // results[0] starts at -5, so if timeout ms pass before the worker finishes, -5 is
        // returned while the worker keeps running; a timeout of 0 waits until it finishes, as
        // Object.wait(0) does.
        final Object lock = new Object();
        final int[] results = {-5, 0};
        // Starting the worker while holding lock means its notify cannot fire before wait releases
        // the lock.
        synchronized (lock) {
            netDelay = -1L;// 重置时间
            new Thread() {
                @Override
                public void run() {
                    results[0] = runAuthLoop();
                    listener.onNetDelayChange(netDelay); // 通知网络延时
                    try {
                        synchronized (lock) {
                            lock.notify();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }.start();
            try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return results[0];
    }

    public void close() {
        usbReader.release();
    }

    /**
     * Sends bytes as the body of a type 0x12 message and returns the reply body; no reply or a
     * nonzero flag throws.
     */
    public byte[] transmitCard(byte[] bytes) throws IOException {
        ensureConnected();
        Message2 reqMessage = new Message2().setType((byte) 0x12).setFlag((byte) 0).setBody(bytes);
        Message2 resMessage = usbReader.exchange(reqMessage);
        if (resMessage == null || resMessage.getFlag() != 0) {
            throw new IOException("TransmitCard失败");
        } else {
            return resMessage.getBody();
        }
    }

    public String readDeviceSn() throws IOException {
        ensureConnected();
        Message2 reqMessage = new Message2().setType((byte) 0x28).setFlag((byte) 0).setBody((byte) 0x28);
        Message2 resMessage = usbReader.exchange(reqMessage);
        if (resMessage == null) {
            return null;
        } else {
            byte[] body = resMessage.getBody();
            // Example: a body byte 0x3A yields "A", so a 5-byte body gives a 5-character serial; a
            // null body gives an empty string.
            String sn = "";
            if (body != null) {
                for (byte b : body) {
                    // 只拿低4位，转成16进制
                    sn = sn + Integer.toHexString(b & 15).toUpperCase();
                }
            }
            return sn;
        }
    }

    public int openReader() {
        if (usbReader.open()) {
            // State 3 is what ensureConnected requires; a failed open sets 0, so later commands
            // throw.
            usbReader.setState(3);
            return 0;
        } else {
            usbReader.setState(0);
            return -1;
        }
    }

    public byte[] powerOnSim() throws IOException {
        ensureConnected();
        Message2 reqMessage = new Message2().setType((byte) 0x11).setFlag((byte) 0).setBody((byte) 0x11);
        Message2 resMessage = usbReader.exchange(reqMessage);
        if (resMessage == null || resMessage.getFlag() != 0) {
            throw new IOException("SIM卡上电失败");
        }
        return resMessage.getBody();
    }

    public void powerOff() throws IOException {
        ensureConnected();
        Message2 reqMessage = new Message2().setType((byte) 0x13).setFlag((byte) 0).setBody((byte) 0x13);
        // The reply to power-off is not checked.
        usbReader.exchange(reqMessage);
    }
}
