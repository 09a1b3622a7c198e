/*
 * Daemon thread that calls readMessage on the connection once each time readSignal is notified, so
 * every notification produces one reply read. requestStop sets the flag and interrupts the wait,
 * and the loop ends through the caught InterruptedException.
 */
package com.renletro.reader;

import android.util.Log;

class ReadProxy extends Thread {

	private boolean stopRequested;
	
	final BtReaderConnection reader;
	
	/**
	 * Constructor of class
	 * @param reader
	 */
	public ReadProxy(BtReaderConnection reader) {
		super();
		
		this.reader = reader;
		
		setName("Reader-Read-Proxy");
		setDaemon(true);
	}
	
	public void requestStop() {
		stopRequested = true;
		interrupt();
	}

	/**
	 * 每次收到写入完成的通知后读取一次阅读器的应答
	 */
	@Override
    public void run() {
    	try {
    		while (!stopRequested) {
   				synchronized (reader.readSignal) {
   					reader.readSignal.wait();
   				}
   				
   				reader.readMessage();
    		}
    	}
    	catch (InterruptedException e) {
    		Log.e(reader.TAG, "", e);
    		StorageLogger.writeLog(e.getMessage());
    	}
    }
}
