package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static final Executor inOrder = Executors.newSingleThreadExecutor();

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** One after another, in the order they were handed over. */
    public static void executeInOrder(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(inOrder);
    }
}
