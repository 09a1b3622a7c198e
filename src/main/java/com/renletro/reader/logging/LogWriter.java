/*
 * Holds the shared queue of pending log entries and the file helpers the writer thread uses.
 * Callers enqueue entries, and the LogWriterThread started by startWriterThread drains them.
 */
package com.renletro.reader.logging;

import android.annotation.SuppressLint;

import com.renletro.log.LogEntry;
import com.renletro.icardreader.codec.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LogWriter {
	/**
	 * A synchronized list, so enqueue from logging threads and removal by the writer thread can
	 * interleave; entries leave from the front, in arrival order.
	 */
	static List<LogEntry> pending = Collections.synchronizedList(new ArrayList<LogEntry>(200));
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static LogWriterThread thread = null;

	public static void startWriterThread() {
		if (thread == null) {
			thread = new LogWriterThread();
			thread.start();
		}
	}

	public static void enqueue(LogEntry entry) {
		pending.add(entry);
	}

	static File buildLogFile(File logDirectory, String tag) {
		// One file per prefix per day, e.g. prefix btreader_log gives btreader_log-yyyyMMdd.txt in
		// the log directory.
		return new File(logDirectory, tag + "-" + dateFormat.format(new Date(System.currentTimeMillis())) + ".txt");
	}

	static void appendLine(File file, String line) throws IOException {
		if (!file.exists()) {
			AppLog.createLog("日志文件:文件不存在，创建文件及目录," + file.getAbsolutePath());
			AppLog.createLog("日志文件:" + file.getParentFile().mkdirs());
			AppLog.createLog("日志文件:" + file.createNewFile());
		}

		// Opens in append mode, so each call adds one line after any existing content.
		PrintWriter writer = new PrintWriter(new FileOutputStream(file, true));
		writer.println(line);
		writer.flush();
		writer.close();
	}
}
