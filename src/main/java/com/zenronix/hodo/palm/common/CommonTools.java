/*
 * Keeps the app's small persisted values as strings under separate keys of one private
 * SharedPreferences file: the page address, a load address, the logged-in user's info and the
 * gesture password. Each value has a setter, a getter that returns null when the key is absent,
 * and a clear method. The class also holds stateless helpers that turn a bitmap into Base64 JPEG
 * text, rotate a bitmap, and test whether external storage is mounted.
 */
package com.zenronix.hodo.palm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * The app's saved settings, in SharedPreferences.
 */
public class CommonTools {

    private static final String PREFS = "hodo_palm";
    private static final String GESTURE = "gesture";
    private static final String URL = "url";
    private static final String LOAD_URL = "load_url";
    private static final String CUST_INFO = "cust_info";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 保存网页给的地址 */
    public static void setURL(Context context, String url) {
        // commit() writes to disk synchronously before returning, so a getter called right after
        // sees the value; every setter and clear method in this class ignores its boolean result.
        prefs(context).edit().putString(URL, url).commit();
    }

    /** 网页保存的地址，未保存时为 null */
    public static String getURL(Context context) {
        return prefs(context).getString(URL, null);
    }

    public static void clearURLExtra(Context context) {
        prefs(context).edit().remove(URL).commit();
    }

    public static void putLoadUrlString(Context context, String url) {
        prefs(context).edit().putString(LOAD_URL, url).commit();
    }

    public static String getLoadUrlString(Context context) {
        return prefs(context).getString(LOAD_URL, null);
    }

    /** 保存登录用户的信息 */
    public static void putString(Context context, String custInfo) {
        prefs(context).edit().putString(CUST_INFO, custInfo).commit();
    }

    /** 登录用户的信息，未登录时为 null */
    public static String getString(Context context) {
        return prefs(context).getString(CUST_INFO, null);
    }

    public static void clearExtra(Context context) {
        prefs(context).edit().remove(CUST_INFO).commit();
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

    /** 图片的 JPEG Base64 文本（无换行）；没有图片时为空串 */
    public static String bitmaptoString(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 of 100 trades size for detail; NO_WRAP below keeps the Base64 on one line so
        // it travels as a single string value.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** 把图片按顺时针旋转 degree 度 */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is on, so rotated pixels are interpolated; at 90 or 270 degrees the returned
        // bitmap's width and height are swapped, and other angles give a larger bitmap that holds
        // the rotated corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** SD 卡是否可用 */
    public static boolean hasSdcard() {
        // A card mounted read-only reports a different state and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
