/*
 * Runs as Logger's background writer, looping forever: it takes the oldest pending entry and
 * appends its text to a file under logs chosen by the entry's prefix, and sleeps 200 ms while the
 * queue is empty.
 */
package com.renletro.log;

import com.renletro.icardreader.codec.AppLog;

import java.io.File;

class LogWriter
        extends Thread {

    @Override
    public void run() {
        AppLog.createLog("日志文件记录线程已经启动");
        File logPath = new File("logs");
        if (!logPath.exists() || logPath.isFile()) {
            logPath.mkdirs();
        }
        while(true) {
            try {
                if (Logger.pending.size() > 0) {
                    // The entry leaves the queue before it is written, so one whose write throws
                    // is dropped and the loop goes on.
                    LogEntry entry = Logger.pending.remove(0);
                    File logFile = Logger.buildFile(logPath, entry.getPrefix());
                    Logger.appendLine(logFile, entry.getText());
                    sleep(50);
                } else sleep(200);
            } catch (Exception ignore) {}
        }
    }

}
