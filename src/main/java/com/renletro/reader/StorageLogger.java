/*
 * Formats log lines as tag, device model, time of day and text, and queues them with the file
 * prefix btreader_log for LogWriter's background thread to append. setTag also starts that thread,
 * so entries queued before it is called wait in the queue.
 */
package com.renletro.reader;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renletro.reader.logging.LogEntry;
import com.renletro.reader.logging.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageLogger {
	/**
	 * Overwritten on every writeLog call, one call at a time; LogEntry joins the fields when it is
	 * built, so queued entries keep their own text.
	 */
	static String[] logFields = new String[4];
	static String logDirectory = null;
	static LogWriter writer = new LogWriter();
	static String tag = null;

	/**
	 * Returns the external storage root, or null when external storage is not mounted, in which
	 * case writeLog drops the text.
	 */
	public static String getStorageDir() {
		String dir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			dir = Environment.getExternalStorageDirectory().toString();
		}
		return dir;
	}

	public static void setTag(String tagName) {
		tag = tagName;
		// startWriterThread starts a thread only when none exists yet, so calling setTag again
		// just changes the tag.
		LogWriter.startWriterThread();
	}

	public static synchronized void writeLog(String text) {
		try {
			String storageDir = getStorageDir();
			if (storageDir != null) {
				long timestamp = System.currentTimeMillis();
				Date d = new Date(timestamp);
				// Time of day only, e.g. 14:05:09.123; the day appears in the log file name
				// instead.
				String time = new SimpleDateFormat("HH:mm:ss.SSS").format(d);
				String deviceModel = Build.MODEL;

				logFields[0] = tag;
				logFields[1] = deviceModel;
				logFields[2] = time;
				logFields[3] = text;

				LogEntry entry = new LogEntry("btreader_log", logFields);

				LogWriter.enqueue(entry);
			} else {
				Log.e("log", "获取SD路径失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
