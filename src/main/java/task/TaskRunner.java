package task;

import java.util.concurrent.ExecutorService;

/**
 * The analytics agent's single worker: SdkInitializer creates it and sets its executor.
 */
public class TaskRunner {
    public static TaskRunner instance;
    public ExecutorService executor;
}
