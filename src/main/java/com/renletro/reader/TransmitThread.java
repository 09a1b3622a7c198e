/*
 * Runs one round of the card read on a daemon thread: it asks the reader for the card's opening
 * message, connects to the fastest server from the owner's manager service, and relays each server
 * reply to the reader and each reader reply back until the server sends type 0xF2, an error
 * occurs, or the round limit is hit. It writes its outcome to result and the reader's response
 * time to timeout, which OtgReaderDriver reads after its wait on transactLock ends. On success it
 * calls the owner's parseIdCard, and it reports progress codes to the owner's state listener
 * throughout. Its finally block notifies transactLock on every exit, including early returns and
 * exceptions.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.message.Message2;

/**
 * 与服务器交互的线程，包含多个网络请求
 */
class TransmitThread extends Thread {
    /**
     * Milliseconds from sending a message to the server until the reader answers with type 0xA4,
     * measured in the relay loop.
     */
    private long timeout;

    /**
     * Priority of the last server chosen, used by getTimeout as a fallback.
     */
    private long lastPriority;

    private UsbReader usbReader;
    private ServerConnection connection;
    /**
     * -6 remains the result if the relay runs out of passes, or if an exception ends the thread
     * before another code is set.
     */
    int result = -6;
    final OtgReaderDriver owner;

    public TransmitThread(OtgReaderDriver owner, UsbReader usbReader, ServerConnection connection) {
        super();
        this.owner = owner;
        this.setName("Reader-Trans");
        this.setDaemon(true);
        this.usbReader = usbReader;
        this.connection = connection;
    }

    private void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * When timeout is -1 it is derived as lastPriority plus 150, so priority 200 gives 350, unless
     * lastPriority is also -1.
     */
    final long getTimeout() {
        if (timeout == -1) {
            if (lastPriority == -1) {
                timeout = -1;
            } else {
                timeout = lastPriority + 50 * 3;
            }
        }
        return timeout;
    }

    int getResult() {
        return result;
    }

    /**
     * 通信阅读器/请求服务器一次
     */
    @Override
    public void run() {
        try {
            owner.stateListener.stateChanged(10);
            // 阅读器打开身份证
            Message2 reqMessage = new Message2().setType((byte) 0x90).setFlag((byte) 0);
            Message2 resMessage = usbReader.exchange(reqMessage);// 从阅读器拿数据
            // STEP 0: 打开身份证
            if (resMessage == null || resMessage.getFlag() != 0
                    || resMessage.getBody() == null || resMessage.getBody().length == 0) {
                // -8: the reader gave no reply, a nonzero flag or an empty body, so no server is
                // contacted.
                result = -8;
                StorageLogger.writeLog("打开身份证: 失败");
                return;
            }
            StorageLogger.writeLog("打开身份证: 成功");

            // 切换后台
            while (true) {
                // 重新获得服务器在ManagerService中的优先级
                ReaderServerInfo lastServer = connection.getServer();
                // Each pass asks fastServer again; a null server or one at Integer.MAX_VALUE
                // priority ends the round with -10.
                ReaderServerInfo server = owner.managerService.fastServer();
                if (server == null) {
                    StorageLogger.writeLog("无可用服务器");
                    result = -10;
                    return;
                } else if (server.priority() == Integer.MAX_VALUE) {
                    StorageLogger.writeLog("无可用服务器，服务器超时");
                    result = -10;
                    return;
                } else {
                    // 设置最后一次优先级
                    lastPriority = server.priority();
                    StorageLogger.writeLog("connect to sam================>>" + server.host() + ":" + server.port());
                    // STEP 0.1: 尝试连接SAM，如果连接失败，返回状态码
                    if (lastServer != null && lastServer.equals(server)) {
                        result = -9; // 切换后台失败
                        return;
                    }
                    int connectCode = connection.setServer(server).connect(owner.managerInfo);
                    StorageLogger.writeLog("connect sam result: " + connectCode);
                    // Code 1 means the handshake was refused and ends the round with -11; -1 or -2
                    // reports the server through serverError with 0 and loops to choose again.
                    if (connectCode == 1) {
                        result = -11; // 认证未通过
                        return;
                    } else if (connectCode != 0) {
                        result = -9; // 切换后台失败
                        owner.managerService.serverError(connection.getServer(), 0);
                        continue;
                    }
                    // Resetting to -6 drops the -9 left by earlier failed servers now that a
                    // connection exists.
                    result = -6; // 已连上，之前服务器的连接失败不再作为结果
                    break;
                }
            }
            int samCount = 0;
            // The counter is checked after each pass, so at most 21 passes run: after pass 21
            // samCount is 21 and 21 <= 20 fails, leaving result at -6.
            do {
                // SAM验执行轮次递增
                samCount++;
                owner.stateListener.stateChanged(11);
                long reqTime = System.currentTimeMillis();
                // 向SAM发送身份证请求，返回响应中间消息
                Message2 samMessage = connection.transmit(resMessage);
                StringBuilder logLine = new StringBuilder().append("CMD:")
                        .append(samMessage != null ? Integer.toHexString(samMessage.getType() & 255) : null)
                        .append(",").append("SAM resStatus:").append(samMessage != null ? samMessage.getFlag() : null);
                StorageLogger.writeLog(logLine.toString());
                Log.i("OTGReaderDrvier", logLine.toString());

                // No reply gives -3 and a nonzero flag gives -5, both ending the relay.
                if (samMessage == null) {
                    result = -3;
                    StorageLogger.writeLog("服务器处理失败：ERR_NET_ERROR");
                    break;
                } else if (samMessage.getFlag() != 0) {
                    result = -5;
                    StorageLogger.writeLog("服务器处理失败：ERR_SAM_ERROR");
                    break;
                }

                // Types 0xA4 and 0xA5 from the server only report progress states 12 and 14; the
                // message still goes on to the reader.
                if (samMessage.getType() == (byte) 0xA4) {
                    owner.stateListener.stateChanged(12);
                    StorageLogger.writeLog("服务器处理：STATE_AUTH_ID");
                }
                if (samMessage.getType() == (byte) 0xA5) {
                    owner.stateListener.stateChanged(14);
                    StorageLogger.writeLog("服务器处理：STATE_READ_INFO");
                }
                // Type 0xF2 is the last message of a round: it goes to parseIdCard instead of the
                // reader, and the result becomes 0.
                if (samMessage.getType() == (byte) 0xF2) {
                    StorageLogger.writeLog("身份证识别成功");
                    owner.stateListener.stateChanged(16);
                    if (samMessage.getFlag() == 0) {
                        owner.parseIdCard(samMessage);// 解析身份证
                        result = 0; // 最终成功
                    } else {
                        result = -5; // SAM错误
                    }
                    break;
                }

                // 将服务器响应交给阅读器执行
                resMessage = usbReader.exchange(samMessage);
                logLine = new StringBuilder().append("CMD:")
                        .append(resMessage != null ? Integer.toHexString(resMessage.getType() & 255) : null)
                        .append(",").append("Reader resStatus:").append(resMessage != null ? resMessage.getFlag() : null);
                StorageLogger.writeLog(logLine.toString());
                Log.i("OTGReaderDrvier", logLine.toString());

                // A missing reader reply or a nonzero flag ends the relay with -6.
                if (resMessage == null || resMessage.getFlag() != 0) {
                    result = -6;
                    StorageLogger.writeLog("其他阅读器错误");
                    break;
                }
                if (resMessage.getType() == (byte) 0xA4) {
                    // reqTime was taken before the server call, so this interval covers both the
                    // network trip and the reader's processing.
                    setTimeout(System.currentTimeMillis() - reqTime);
                    StorageLogger.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                    owner.stateListener.stateChanged(13);
                }
                if (resMessage.getType() == (byte) 0xA5) {
                    StorageLogger.writeLog("服务器处理：STATE_READ_INFO_SAM");
                    owner.stateListener.stateChanged(15);
                }
            } while (samCount <= 20); //SAM验迭代超过20次认为失败
        } catch (Exception e) {
            // 其它未知错误
            e.printStackTrace();
        } finally {
            synchronized (owner.transactLock) {
                owner.transactLock.notifyAll();// 一轮动作结束完成
            }
        }
    }
}
