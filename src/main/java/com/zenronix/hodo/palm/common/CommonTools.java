package com.zenronix.hodo.palm.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, in SharedPreferences.
 */
public class CommonTools {

    private static final String PREFS = "hodo_palm";
    private static final String GESTURE = "gesture";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 保存手势密码 */
    public static void setGestureString(Context context, String gesture) {
        prefs(context).edit().putString(GESTURE, gesture).commit();
    }

    /** 手势密码，未设置时为 null */
    public static String getGestureString(Context context) {
        return prefs(context).getString(GESTURE, null);
    }

    public static void clearGestureExtra(Context context) {
        prefs(context).edit().remove(GESTURE).commit();
    }
}
