package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Tasks.InitTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class Init {
    /**
     * Only the saved locale is read on the caller's thread; the rest runs in InitTask.
     */
    public static void init(Context context, String apiKey, String userId) {
        // The locale saved by setLocale is the one in use, so the start-up identify sends it.
        Plotline.getInstance().locale = SettingsStore.get(context, "locale", Plotline.getInstance().getsLocale());
        TaskExecutor.execute(new InitTask(context, apiKey, userId));
    }
}
