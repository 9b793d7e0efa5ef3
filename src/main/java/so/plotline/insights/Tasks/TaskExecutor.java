package so.plotline.insights.Tasks;

import android.os.AsyncTask;

public class TaskExecutor {
    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
