/*
 * Runs one card-read transaction on a daemon thread. It opens the card on the reader, connects a
 * ServerConnection session, then relays messages back and forth between server and reader. It
 * stops at a final 0xF2 message, an error, an exception, or when driver.cancelled is set. The
 * outcome is left in result as a code for ReaderDriver.transact, and stateChanged reports progress
 * to the driver's listener. The finally block notifies driver.waitLock, which is what releases
 * transact.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.message.Message2;

class TransactionThread extends Thread {
	/**
	 * Stays -6 whenever no other code is set, for example on cancellation or when an exception
	 * such as one from handleCardResponse is caught.
	 */
	int result = -6;
	final ReaderDriver driver;
	private ServerConnection session;
	private BtReaderConnection connection;
	private long delay = -1;
	/**
	 * Read from the server when the thread is built, so the session must already have a server
	 * set.
	 */
	private long priority = -1;
	public TransactionThread(ReaderDriver driver, BtReaderConnection connection, ServerConnection session) {
        super();
        this.driver = driver;
        setName("Reader-Trans");
        priority = session.getServer().priority();
        setDaemon(true);
        this.connection = connection;
        this.session = session;
    }
	
	private void setDelay(long delay) {
        this.delay = delay;
    }
	
	/**
	 * Falls back to an estimate when no 0xA4 reply has been timed: priority + 150, so priority 100
	 * gives 250. With priority -1 the delay stays -1.
	 */
	final long getDelay() {
        if (delay == -1) {
            if (priority == -1) {
                delay = -1;
            } else {
                delay = priority + 150;
            }
        }
        return delay;
    }
	
	int getResult() {
		return result;
	}
	
	public void run() {
		try {
			driver.listener.stateChanged(10);
			Message2 authReq = new Message2().setType((byte) 0x90).setFlag((byte) 0);
			Message2 authReply = connection.transmit(authReq);

			boolean ready = false;

			// Opening succeeds only with a zero flag and a non-empty body. That same reply is also
			// the first message forwarded to the server.
			if (authReply != null && authReply.getFlag()==0 && authReply.getBody() != null && authReply.getBody().length != 0) {
                StorageLogger.writeLog("打开身份证: 成功");
				ready = true;
			} else {
				result = -8;
				StorageLogger.writeLog("打开身份证: 失败");
			}

			if (!ready || (authReply==null)) {
				return;
			}

			int authSAMResult = session.connect(driver.info);
			StorageLogger.writeLog("connect sam result: "+authSAMResult);
			// A result of 1 from session.connect becomes -11, which doRead treats as final. Any
			// other non-zero value becomes -9 and reports the server to the manager as failing,
			// after which doRead may retry.
			if (authSAMResult == 1) {
				result = -11;
				return;
			} else if(authSAMResult != 0) {
				result = -9;
				driver.manager.serverError(session.getServer(), 0);
				return;
			}
			
			/*
			 * Auth procedure: 阅读器与服务器之间来回转发消息
			 */
			Message2 samMessage;
			while (!driver.cancelled) {
			    driver.listener.stateChanged(11);
				// The time covers the server round trip and is stored as the delay only when the
				// reply type is 0xA4.
				long startAuthIdTime = System.currentTimeMillis();
				

                // Each pass sends the reader's latest reply to the server; the server's answer is
                // then forwarded back to the reader further down.
                samMessage = session.transmit(authReply);
                
                // A null server reply gives -3 and a non-zero flag gives -5. Both leave the loop
                // and end the transaction.
                if (samMessage == null) {
                    result = -3;
                    StorageLogger.writeLog("服务器处理失败：ERR_NET_ERROR");
                    break;
                }
                
                if (samMessage.getFlag() != 0) {
                    result = -5;
                    StorageLogger.writeLog("服务器处理失败：ERR_SAM_ERROR");
                    break;
                }
                
                StorageLogger.writeLog("CMD:"+Integer.toHexString(samMessage.getType()&0xff)+","+"SAM resStatus:"+((samMessage!=null)?samMessage.getFlag():null));
                Log.i("BTReaderDriver", "CMD:"+Integer.toHexString(samMessage.getType()&0xff)+","+"SAM resStatus:"+((int)samMessage.getFlag()));
                
                if (samMessage.getType() == (byte) 0xA4) {
                    long elapsed = System.currentTimeMillis() - startAuthIdTime;
                    setDelay(elapsed);
                    StorageLogger.writeLog("服务器延迟："+elapsed+"ms");
                    driver.listener.stateChanged(12);
                    StorageLogger.writeLog("服务器处理：STATE_AUTH_ID");
                }
                
                if(samMessage.getType() == (byte) 0xA5){
                    driver.listener.stateChanged(14);
                    StorageLogger.writeLog("服务器处理：STATE_READ_INFO");
                }
                
                if(samMessage.getType() == (byte) 0xF2){
                    driver.listener.stateChanged(16);
                    
                    if (samMessage.getFlag() == 0) {
                        StorageLogger.writeLog("身份证识别成功");
                        // handleCardResponse runs on this thread and may throw for a bad length.
                        // The catch below absorbs that, which leaves result at -6.
                        driver.handleCardResponse(samMessage);
                        result = 0;
                        return;
                    }
                    StorageLogger.writeLog("身份证识别失败:SAM处理失败");
                    result = -5;
                    return;
                }
                
                authReq = samMessage;
                
                authReply = connection.transmit(authReq);
                
                // A missing or failed reader reply ends the transaction with -6.
                if (authReply == null || authReply.getFlag() != 0) {
                    result = -6;
                    StorageLogger.writeLog("其他阅读器错误");
                    break;
                }
                StorageLogger.writeLog("CMD:"+Integer.toHexString(authReply.getType()&0xff)+","+"Reader resStatus:"+((authReply!=null)?authReply.getFlag():null));
                Log.i("BTReaderDriver", "CMD:"+Integer.toHexString(authReply.getType()&0xff)+","+"Reader resStatus:"+(int)authReply.getFlag());
                
                if(authReply.getType() == (byte) 0xA4){
                    StorageLogger.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                    driver.listener.stateChanged(13);
                }
                if(authReply.getType() == (byte) 0xA5){
                    StorageLogger.writeLog("服务器处理：STATE_READ_INFO_SAM");
                    driver.listener.stateChanged(15);
                }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    // Runs on every exit, including returns and exceptions, so transact is woken however
		    // this thread finishes.
		    synchronized (driver.waitLock) {
	            driver.waitLock.notifyAll();
	        }
		}
    }
}
