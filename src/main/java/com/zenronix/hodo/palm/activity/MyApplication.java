package com.zenronix.hodo.palm.activity;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenronix.hodo.palm.utils.ConstantUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用：记下本机版本号，并在 WebMain 检查更新之前从更新服务器读取最新版本号。
 */
public class MyApplication extends Application {

    private static final int VERSION_TIMEOUT = 3000;

    /** 本机的 versionCode */
    public static int localVersion = 0;
    /** 更新服务器上的版本号，读不到时为 null */
    public static String serverVersion = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyApplication", "", e);
        }
        // 网络不能在主线程访问：在后台读取，最多等待 VERSION_TIMEOUT 毫秒
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                serverVersion = readServerVersion();
            }
        }, "server-version");
        reader.start();
        try {
            reader.join(VERSION_TIMEOUT);
        } catch (InterruptedException e) {
            Log.e("MyApplication", "", e);
        }
    }

    private static String readServerVersion() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ConstantUtils.UPDATE_VERSION_URL).openConnection();
            conn.setConnectTimeout(VERSION_TIMEOUT);
            conn.setReadTimeout(VERSION_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String version = in.readLine();
            in.close();
            return version == null ? null : version.trim();
        } catch (Exception e) {
            Log.w("MyApplication", "读取服务器版本失败: " + e);
            return null;
        }
    }
}
