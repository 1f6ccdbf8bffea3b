/*
 * Catches uncaught exceptions app-wide and writes each stack trace, with a timestamp and the app
 * version code, to a log file under the app's external files directory. It then passes the
 * exception to the previous default handler or, if there is none, kills the process. Callers take
 * the single instance from getInstance and must call init before any crash, because init sets the
 * context, the log directory and the handler chain. If the log file does not exist at crash time,
 * the entry goes to SharedPreferences, and the next init runs checkHistoryException to move it
 * into the file and clear the key.
 */
package com.galtenex.plus.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.strings.NativeHelper;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Gates only the extra diagnostics, that is stack traces and AndroidUtility.writeLog calls;
     * the loge calls run regardless.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "CrashExceptionHan";

    /**
     * Key under which crash entries accumulate, concatenated, until checkHistoryException moves
     * them into the log file.
     */
    private static final String KEY_CRASH_EXCEPTION = "KeyCrashException";
    /**
     * The overwrite test is strictly greater-than: a file of exactly 1048576 bytes is still
     * appended to, while one of 1048577 bytes is truncated and then holds only the new entry.
     */
    private static final long MAX_LOG_FILE_SIZE = 1048576L;
    private static final String CRASH_EXCEPTION_PREFERENCE = "CrashExceptionPreference";

    /**
     * After init(Context) this ends with a separator, because saveCrashInfoToFile and
     * checkHistoryException build the file path by plain concatenation.
     */
    private String mLogDir;
    /**
     * Name of the log file inside mLogDir, taken from NativeHelper.getString(2348).
     */
    private String mLogFileName;
    private String mLogServerUrl;
    private boolean mbSavePreference;
    private Context mContext;
    /**
     * The handler that was the default before init replaced it; uncaughtException forwards to it
     * after logging.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashExceptionHandler INSTANCE;

    private CrashExceptionHandler() {
        mLogFileName = NativeHelper.getString(2348);
        mLogServerUrl = null;
        mbSavePreference = true;
    }

    public static CrashExceptionHandler getInstance() {
        LogUtils.loge(TAG, "[CrashExceptionHandler.getInstance]");
        if (INSTANCE == null) {
            INSTANCE = new CrashExceptionHandler();
        }
        return INSTANCE;
    }

    public void init(Context context, String logDir, String logServerUrl) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.init]");
        mLogDir = logDir;
        if (mLogDir != null && !mLogDir.endsWith("/")) {
            mLogDir = mLogDir + "/";
        }
        mLogServerUrl = logServerUrl;
        init(context);
    }

    public void init(Context context) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.init]");
        mContext = context;
        // Builds <external files dir>/crashLogs and creates it, with any missing parents, if it is
        // absent.
        File logF = new File(mContext.getExternalFilesDir(null).getPath() + File.separator + "crashLogs");
        if (!logF.exists()) {
            logF.mkdirs();
        }
        mLogDir = logF.getPath() + File.separator;
        // The current default must be read before setDefaultUncaughtExceptionHandler(this); in the
        // other order mDefaultHandler would hold this handler and forwarding would call itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Runs last because it needs mContext and the final mLogDir set above.
        checkHistoryException();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.uncaughtException]");
        // Logging comes first so the trace is saved before the exception is forwarded or the
        // process dies.
        if (!handleException(ex)) {

            if (DEBUG) {
                AndroidUtility.writeLog(TAG, "handleException not success");
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no previous handler, it waits 3000 ms, then kills its own process and calls
            // System.exit with status 10.
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                if (DEBUG) {
                    AndroidUtility.writeLog(TAG, "Error : ", e);
                }
                Thread.currentThread().interrupt();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private boolean handleException(Throwable ex) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.handleException]");
        if (ex == null) {
            return true;
        }
        ex.getLocalizedMessage();
        saveCrashInfoToFile(ex);
        sendCrashReportsToServer(ex);
        return true;
    }

    private void sendCrashReportsToServer(Throwable ex) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.sendCrashReportsToServer]");
    }

    private String saveCrashInfoToFile(Throwable ex) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.saveCrashInfoToFile]");
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        // Prints the full trace, then walks getCause until null and prints each cause's trace as
        // well.
        ex.printStackTrace(pw);
        Throwable cause;
        for (cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(pw);
        }

        String result = w.toString();
        pw.close();
        // Stays -1 when the package lookup throws or returns null, and is then written as
        // "verCode: -1".
        int vc = -1;
        PackageManager pm = mContext.getPackageManager();
        try {
            String pn = mContext.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pn, 1);
            if (pi != null) {
                vc = pi.versionCode;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            long timestamp = System.currentTimeMillis();
            File f = new File(mLogDir);
            // This branch runs only when the directory is missing and mkdirs fails; it retries the
            // directory and its parent, creates the file if needed, appends if it exists, and
            // returns null even after a successful write.
            if (!f.exists() && !f.mkdirs()) {
                if (!f.isDirectory()) {
                    if (!f.delete()) {
                        LogUtils.loge(TAG, "[fail to delete file]");
                    }
                    if (!f.mkdirs()) {
                        LogUtils.loge(TAG, "[fail to create file]");
                    }
                    File parentFile = f.getParentFile();
                    if (parentFile != null && !parentFile.mkdirs()) {
                        LogUtils.loge(TAG, "[fail to create parent file]");
                    }
                }
                File file = new File(mLogDir + mLogFileName);
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                    LogUtils.loge(TAG, "[fail to create log parent file]");
                }
                if (!file.exists() && !file.createNewFile()) {
                    LogUtils.loge(TAG, "[fail to create log file]");
                }
                if (file.exists()) {
                    appendLog(file, vc, timestamp, result);
                }
                return null;
            }
            // Reached when the directory exists or mkdirs just created it; a plain file at that
            // path is deleted and replaced by a directory.
            if (!f.isDirectory()) {
                if (!f.delete()) {
                    LogUtils.loge(TAG, "[fail to create file1]");
                }
                if (!f.mkdirs()) {
                    LogUtils.loge(TAG, "[fail to create file1]");
                }
            }
            File file = new File(mLogDir + mLogFileName);
            // The file is not created here: on the first crash with no log file the entry goes to
            // SharedPreferences, and the next init moves it into a new file. Only this branch
            // returns the path.
            if (file.exists()) {
                appendLog(file, vc, timestamp, result);
            } else {
                saveToPreference(vc, timestamp, result);
            }
            return mLogDir + mLogFileName;
        } catch (Exception e) {
            // Any exception while preparing or writing ends here and is swallowed; the method
            // returns null, and handleException ignores the result either way.
            if (DEBUG) {
                AndroidUtility.writeLog(TAG, "an error occured while writing report file...", e);
            }
        }
        return null;
    }

    private void saveToPreference(int vCode, long timestamp, String content) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.saveToPreference]");
        if (mbSavePreference) {
            SharedPreferences pref = mContext.getSharedPreferences(CRASH_EXCEPTION_PREFERENCE, 0);
            if (pref == null) {
                return;
            }
            String info = getLogString(vCode, timestamp, content);
            SharedPreferences.Editor editor = pref.edit();
            // New text is appended to any entries stored earlier, so every crash before the next
            // init is kept; commit writes synchronously, so the text is stored before the process
            // is killed.
            editor.putString(KEY_CRASH_EXCEPTION, pref.getString(KEY_CRASH_EXCEPTION, "") + info);
            editor.commit();
        }
    }

    /**
     * The preference entries are removed only when appendLog reports that the write succeeded.
     */
    private void checkHistoryException() {
        LogUtils.loge(TAG, "[CrashExceptionHandler.checkHistoryException]");
        try {
            SharedPreferences pref = mContext.getSharedPreferences(CRASH_EXCEPTION_PREFERENCE, 0);
            if (pref == null) {
                return;
            }
            String errorLog = pref.getString(KEY_CRASH_EXCEPTION, null);
            if (errorLog != null && errorLog.length() > 0) {
                File logDir = new File(mLogDir);
                // Returning early here, or after a failed createNewFile, leaves the stored text in
                // place for the next init.
                if (!logDir.exists() && !logDir.mkdirs()) {
                    return;
                }
                if (!logDir.isDirectory()) {
                    if (!logDir.delete()) {
                        LogUtils.loge(TAG, "[fail to delete file]");
                    }
                    if (!logDir.mkdirs()) {
                        LogUtils.loge(TAG, "[fail to create dir]");
                    }
                }
                File file = new File(mLogDir + mLogFileName);
                if (!file.exists() && !file.createNewFile()) {
                    return;
                }
                if (!appendLog(file, errorLog)) {
                    return;
                }
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(KEY_CRASH_EXCEPTION);
                editor.commit();
            }
        } catch (Exception e) {
            // Any exception, including one from createNewFile, is swallowed so that init still
            // finishes.
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A file over MAX_LOG_FILE_SIZE (1024 × 1024) is overwritten rather than appended to.
     * OutputStreamWriter uses the platform default charset.
     */
    private void appendLog(File logFile, int vCode, long timestamp, String trace) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.appendLog]");
        FileOutputStream outStream = null;
        OutputStreamWriter writer = null;
        try {
            // Files over 1 MB are overwritten instead of appended to
            outStream = new FileOutputStream(logFile, logFile.length() > MAX_LOG_FILE_SIZE ? false : true);
            writer = new OutputStreamWriter(outStream);
            // Unlike the String overload, this one returns nothing, so the caller cannot tell
            // whether the entry was written.
            writer.write(getLogString(vCode, timestamp, trace));
            writer.flush();
            outStream.flush();
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        } finally {
            // Closing the writer flushes it and also closes outStream, so the later
            // outStream.close() has no further effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    if (DEBUG) {
                        ioe.printStackTrace();
                    }
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioe) {
                    if (DEBUG) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

    private String getLogString(int vCode, long timestamp, String trace) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.getLogString]");
        // Each entry is a dashed separator line, a "Time:" line in yyyy-MM-dd kk:mm form with
        // minute precision, a "verCode:" line, the trace and a blank line.
        StringBuilder sb = new StringBuilder((new StringBuilder()).append("Time: ").append(DateFormat.format("yyyy-MM-dd kk:mm", timestamp)).append("\n").toString());
        sb.append((new StringBuilder()).append("verCode: ").append(vCode).append("\n").toString());
        return (new StringBuilder()).append("----------------------------------------\n").append(sb.toString()).append(trace).append("\n\n").toString();
    }

    /**
     * Writes content that getLogString has already formatted. The same 1 MB overwrite rule
     * applies. Errors are swallowed; the result says whether the write succeeded.
     */
    private boolean appendLog(File logFile, String content) {
        LogUtils.loge(TAG, "[CrashExceptionHandler.appendLog]");
        FileOutputStream outStream = null;
        OutputStreamWriter writer = null;
        try {
            outStream = new FileOutputStream(logFile, logFile.length() > MAX_LOG_FILE_SIZE ? false : true);
            writer = new OutputStreamWriter(outStream);
            writer.write(content);
            writer.flush();
            outStream.flush();
            // Closing inside the try means an error on close reaches the catch and yields false
            // rather than true.
            writer.close();
            outStream.close();
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    if (DEBUG) {
                        ioe.printStackTrace();
                    }
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioe) {
                    if (DEBUG) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }
}
