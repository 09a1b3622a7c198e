package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the X5 browser core's SDK (not rebuilt here): there is no X5 core; the app's pages
 * run in Android's own WebView. preInit only records that it was asked.
 */
public class QbSdk {

    /** The SDK's start-up callback type. */
    public interface PreInitCallback {
    }

    private static boolean inited;

    public static boolean isTbsCoreInited() {
        return inited;
    }

    public static void preInit(Context context, PreInitCallback callback) {
        inited = true;
    }
}
