/*
 * A daemon thread that drains LogWriter's queue into files under sunrise/btreader/logs in the
 * storage directory, checking the queue every 200 ms.
 */
package com.renletro.reader.logging;

import com.renletro.log.LogEntry;
import com.renletro.icardreader.codec.AppLog;
import com.renletro.reader.StorageLogger;

import java.io.File;

class LogWriterThread extends Thread {
	LogWriterThread() {
		super();
		this.setDaemon(true);
		this.setName("FILE-LOGGER");
	}

	@Override
	public void run() {
		AppLog.createLog("日志文件记录线程已经启动");
		// The directory is fixed when the thread starts, from the storage root at that moment.
		File logDirectory = new File(StorageLogger.getStorageDir() + File.separator + "sunrise" + File.separator + "btreader"
				+ File.separator + "logs");
		if (!logDirectory.exists() || logDirectory.isFile()) {
			logDirectory.mkdirs();
		}

		while (true) {
			try {
				while (LogWriter.pending.size() > 0) {
					LogEntry entry = LogWriter.pending.remove(0);
					File targetFile = LogWriter.buildLogFile(logDirectory, entry.getPrefix());
					LogWriter.appendLine(targetFile, entry.getText());
				}
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
