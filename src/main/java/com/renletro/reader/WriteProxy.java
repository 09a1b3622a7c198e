package com.renletro.reader;

import android.util.Log;

import com.renletro.message.Message2;

import java.io.IOException;

/**
 * Daemon thread that sends queued messages one at a time and wakes the read thread after each one.
 */
class WriteProxy extends Thread {

	private boolean stopRequested;
	
	final BtReaderConnection reader;
	
	/**
	 * Constructor of class
	 * @param reader
	 */
	public WriteProxy(BtReaderConnection reader) {
		super();
		
		this.reader = reader;
		
		setName("Reader-Write-Proxy");
		setDaemon(true);
	}
	
	public void requestStop() {
		stopRequested = true;
		interrupt();
	}
	
	/**
	 * 从写队列取出消息发送给阅读器，发送后通知读线程
	 */
	@Override
    public void run() {
    	try {
    		while (!stopRequested) {
	    		Message2 message = null;
	    		
	    		synchronized (reader.writeLock) {
					// The 100 ms timed wait rechecks the queue even if a notify is missed. While
					// the queue is empty, only an interrupt ends this loop.
					while (reader.writeQueue.size() == 0) {
						reader.writeLock.wait(100);
					}
					
					message = reader.writeQueue.remove(0);
				}
				
				if (message != null) {
					// With no output stream, or when sending fails, the message is dropped, but the
					// read thread is still woken below and later messages are still sent.
					if (reader.output != null) {
						try {
							reader.output.send(message);
						} catch (IOException e) {
							Log.e(reader.TAG, "", e);
							StorageLogger.writeLog(e.getMessage());
						}
					}
				}
				
				// One notify per message lets the read thread read exactly one reply for each
				// send.
				synchronized (reader.readSignal) {
					reader.readSignal.notifyAll();
				}

				synchronized (reader.writeLock) {
				    reader.writeLock.notifyAll();
				}
    		}
    	} catch (InterruptedException e) {
    		Log.e(reader.TAG, "", e);
    		StorageLogger.writeLog(e.getMessage());
    	}
    }
}
