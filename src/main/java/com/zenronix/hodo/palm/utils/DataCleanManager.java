/*
 * Empties the cache directories, the databases directory and any directories passed in; it deletes
 * their children recursively and keeps each top directory itself.
 */
package com.zenronix.hodo.palm.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除应用数据：缓存、数据库及指定的目录。
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context, String... filepaths) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        deleteContents(new File(context.getApplicationInfo().dataDir, "databases"));
        for (String path : filepaths) {
            deleteContents(new File(path));
        }
    }

    private static void deleteContents(File dir) {
        // getExternalCacheDir can return null when external storage is unavailable, and listFiles
        // returns null for a plain file or an unreadable path; either case makes this a no-op.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
