/*
 * Downloads the installer from ConstantUtils.UPDATE_APK_URL into a fixed file on external storage,
 * updating a custom ongoing notification as it goes, then hands the file to the system installer.
 * onStartCommand sets up the notification and starts one background thread that runs download().
 * showProgress() updates the shared notification fields, and download() stops the service whether
 * it succeeds or fails.
 */
package com.zenronix.hodo.palm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.utils.ConstantUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：通知栏显示进度，下载完成后请系统安装并停止服务。
 */
public class UpdateService extends Service {

    private static final int NOTIFICATION_ID = 0x11;

    private NotificationManager notificationManager;
    private Notification notification;
    private String appName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an app_name extra, or with no intent at all, the title falls back to the app's
        // own name.
        appName = intent == null ? null : intent.getStringExtra("app_name");
        if (appName == null) appName = getString(R.string.app_name);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setTicker(appName + " 开始下载")
                .setOngoing(true)
                .build();
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
        notification.contentView.setTextViewText(R.id.notificationTitle, appName);
        // Posting 0% before the thread starts makes the notification appear at once.
        showProgress(0);
        // Network I/O is not allowed on the main thread, so the download runs on a thread of its
        // own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "update-download").start();
        // If the process is killed, the service is not restarted and the download is not resumed.
        return START_NOT_STICKY;
    }

    private void showProgress(int percent) {
        notification.contentView.setTextViewText(R.id.notificationPercent, percent + "%");
        notification.contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
        // Every call reuses NOTIFICATION_ID, so it replaces the previous notification instead of
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void download() {
        File apk = new File(Environment.getExternalStorageDirectory(), "hongdoupalm/update/palm.apk");
        apk.getParentFile().mkdirs();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ConstantUtils.UPDATE_APK_URL).openConnection();
            // This is -1 when the server sends no length; percent then stays 0 and only the final
            // 100% is shown.
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // done is a long so that done * 100 cannot overflow: at 30,000,000 bytes the
                // product is 3,000,000,000, which is past the int range. Updates fire in 5-point
                // steps, such as 5%, 10% and 15%, which keeps notification updates few.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent >= lastPercent + 5) {
                    lastPercent = percent;
                    showProgress(percent);
                }
            }
            out.close();
            in.close();
            showProgress(100);
            notificationManager.cancel(NOTIFICATION_ID);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // This flag is needed because the activity is started from a Service context rather
            // than from an activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            Log.e("UpdateService", "下载失败", e);
            notification.contentView.setTextViewText(R.id.notificationPercent, "下载失败");
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        stopSelf();
    }
}
