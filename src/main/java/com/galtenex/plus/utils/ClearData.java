package com.galtenex.plus.utils;

import android.content.Context;

import java.io.File;

/**
 * Wipes app data: a database by name, or everything under a folder of the app's files dir.
 */
public class ClearData {

    public static final String TAG = "ClearData";

    public static boolean cleanDatabaseByName(Context context, String dbName) {
        LogUtils.loge(TAG, "[ClearData.cleanDatabaseByName]");
        return context.deleteDatabase(dbName);
    }

    /**
     * Deletes the files and folders under filesDir/path; the folder itself is kept.
     */
    public static void cleanFilesByPath(Context context, String path) {
        LogUtils.loge(TAG, "[ClearData.cleanFilesByPath]");
        deleteChildren(new File(context.getFilesDir(), path));
    }

    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }
}
