package tracking;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Reports an uncaught exception to baseUrl/crash, then hands it on to the handler that was there
 * before.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public UncaughtHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            JSONObject body = new JSONObject();
            body.put("package", context.getPackageName());
            body.put("device", Build.BRAND + "-" + Build.MODEL);
            body.put("thread", thread.getName());
            body.put("trace", trace.toString());
            task.Reporter.post("crash", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
