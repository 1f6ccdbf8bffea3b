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
            final JSONObject body = new JSONObject();
            body.put("package", context.getPackageName());
            body.put("device", Build.BRAND + "-" + Build.MODEL);
            body.put("thread", thread.getName());
            body.put("trace", trace.toString());
            // Sent from its own thread (the main thread may not open connections), waiting at
            // most five seconds before the process goes on to die.
            Thread sender = new Thread(new Runnable() {
                @Override
                public void run() {
                    task.Reporter.post("crash", body);
                }
            });
            sender.start();
            sender.join(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
