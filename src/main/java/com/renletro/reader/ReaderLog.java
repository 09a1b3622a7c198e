package com.renletro.reader;

import android.util.Log;

class ReaderLog {
    static void log(String tag, String text) {
        Log.d(tag, text);
        StorageLogger.writeLog(text);
    }
}
