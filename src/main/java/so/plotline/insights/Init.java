package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Tasks.InitTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class Init {
    public static void init(Context context, String apiKey, String userId) {
        TaskExecutor.execute(new InitTask(context, apiKey, userId));
    }
}
