/*
 * Queues log entries from any thread and starts one daemon LogWriter on the first enqueue. That
 * writer then calls buildFile and appendLine for each entry. The pending list is synchronized
 * because callers add to it while the writer removes from it.
 */
package com.renletro.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 日志记录。
 *
 */
public class Logger {

    static List<LogEntry> pending = Collections.synchronizedList(new ArrayList<LogEntry>(200));
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("");
    private static LogWriter writer = null;

    /**
     * Synchronized so that two concurrent first calls cannot start two writers.
     */
    public static synchronized void enqueue(LogEntry entry) {
        pending.add(entry);
        if (writer == null) {
            writer = new LogWriter();
            writer.setDaemon(true);
            writer.start();
        }
    }

    static File buildFile(File path, String prefix) {
        // The file name joins the prefix, a hyphen, the current time formatted by dateFormat, and
        // the .txt suffix.
        return new File(path, prefix + '-'
                + dateFormat.format(new Date(System.currentTimeMillis()))
                + ".txt");
    }

    static void appendLine(File logFile, String entry) throws IOException{
        if (!logFile.exists() || logFile.isDirectory()) {
            logFile.createNewFile();
        }
        // Opens the file in append mode and closes it after each line, so every entry reaches the
        // file before the next one is taken.
        PrintWriter pw = new PrintWriter(new FileOutputStream(logFile, true));
        pw.println(entry);
        pw.flush();
        pw.close();
    }

}
