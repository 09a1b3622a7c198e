/*
 * Builds log records at level 0 for text or raw bytes, or at level 3 for an error with its cause.
 * Each record is wrapped in a LogPrinter with that level and handed to Logger.enqueue, and the
 * same record is returned to the caller. LogPrinter reads tag and timeFormat back from this class
 * when it formats the entry.
 */
package com.renletro.icardreader.codec;

import com.renletro.log.Logger;

import java.text.SimpleDateFormat;

public class AppLog {
    static String tag = "Service";
    static SimpleDateFormat timeFormat = new SimpleDateFormat("");

    public static LogRecord createLog(String text) {

        LogRecord mLog = new LogRecord()
                .setLevel(0)
                .setData(text);

        enqueueRecord(mLog, 0);
        return mLog;
    }


    public static LogRecord createErrorLog(String text, Throwable cause) {

        LogRecord mLog = new LogRecord()
                .setLevel(3)
                .setData(text)
                .setError(cause);

        enqueueRecord(mLog, 3);
        return mLog;
    }


    public static LogRecord createDataLog(byte... data) {

        LogRecord mLog = new LogRecord()
                .setLevel(0)
                .setData(data);

        enqueueRecord(mLog, 0);
        return mLog;
    }


    /**
     * The level passed here is the one LogPrinter uses for the label it prints, so it should match
     * the level already set on the record.
     */
    private static void enqueueRecord(LogRecord log, int level) {
        LogPrinter printer = new LogPrinter(log, level);
        Logger.enqueue(printer);
    }
}
