/*
 * Answers messages for the SdkInitializer handler on the main looper. what 2 submits a ReportTask
 * to the shared TaskRunner executor. what 4 starts a ReportTask on a new thread, but only when the
 * network is connected. Both then call scheduleReport, which queues the next what-2 message and
 * keeps reporting going. Any other code does nothing but is still reported as handled by returning
 * true.
 */
package app.monitor;

import android.os.Handler;
import android.os.Message;

import task.ReportTask;
import task.TaskRunner;

import tracking.NetworkUtils;

public final class MessageCallback implements Handler.Callback {
   
	public final SdkInitializer owner;

    public MessageCallback(SdkInitializer instance) {
        owner = instance;
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what != 2) {
            if (message.what == 4) {
                if (NetworkUtils.isConnected(this.owner.context)) {
                    (new Thread(new ReportTask(this.owner.context))).start();
                }

                this.owner.scheduleReport();
            }
        } else {
            TaskRunner taskRunner;
            // Creates the shared TaskRunner lazily under its class lock, the same pattern
            // SdkInitializer uses.
            synchronized (TaskRunner.class) {
                if (TaskRunner.instance == null) {
                    TaskRunner.instance = new TaskRunner();
                }
                taskRunner = TaskRunner.instance;
            }
            taskRunner.executor.submit(new ReportTask(this.owner.context));
            this.owner.scheduleReport();
        }

        return true;
    }
}
