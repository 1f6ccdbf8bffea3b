package com.galtenex.plus.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SDPATH is the root the callers build their paths on (they set it to the app's files dir).
 */
public class FileUtils {

    public static final String TAG = "FileUtils";
    public static String SDPATH;

    /**
     * Creates SDPATH/dirName (and any missing parents).
     */
    public static File createSDDir(String dirName) {
        LogUtils.loge(TAG, "[FileUtils.createSDDir]");
        File dir = new File(SDPATH + "/" + dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the stream into the file and returns the number of bytes written, or -1 when reading
     * or writing fails. Neither stream is closed here.
     */
    public static int copy(InputStream in, FileOutputStream out) {
        LogUtils.loge(TAG, "[FileUtils.copy]");
        int total = 0;
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return total;
    }

    /**
     * Deletes the file, or throws IOException when it exists and cannot be deleted.
     */
    public static void forceDelete(File file) throws IOException {
        LogUtils.loge(TAG, "[FileUtils.forceDelete]");
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete file: " + file);
        }
    }
}
