/*
 * Posts one launch record, with the package name and device brand and model, to the launch path
 * through Reporter. Each run sends once, and the status is not checked.
 */
package task;

import android.content.Context;
import android.os.Build;

import model.TimeRecord;

import org.json.JSONObject;

/**
 * Uploads a launch record (first and last time, count) to baseUrl/launch.
 */
public class UploadTask implements Runnable {
    private final Context context;
    /**
     * The record is kept by reference and its fields are read only when run executes, so changes
     * made to it before then are what get sent.
     */
    private final TimeRecord record;

    public UploadTask(Context context, TimeRecord record) {
        this.context = context;
        this.record = record;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject();
            body.put("package", context.getPackageName());
            body.put("device", Build.BRAND + "-" + Build.MODEL);
            body.put("firstTime", record.firstTime);
            body.put("lastTime", record.lastTime);
            body.put("count", record.count);
            // The status is ignored, and a failed upload is neither retried nor reported back to
            // the caller.
            Reporter.post("launch", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
