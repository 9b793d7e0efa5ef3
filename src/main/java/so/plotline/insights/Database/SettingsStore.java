/*
 * Values are read from and written to one private preferences file. prefs falls back to the
 * context from init, so a null context before init throws. On the main thread, while the flag is
 * on, put defers its commit to a single background thread, so writes land in call order. A get
 * made right after such a put may still see the old value.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** String settings kept in SharedPreferences. */
public class SettingsStore {
    private static final String PREFS_NAME = "plotline_settings";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Context appContext;
    /**
     * Volatile, so a change made on one thread is seen by put on any other.
     */
    private static volatile boolean fixMainThreadPrefsAccess = true;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // The given context, else the one from init.
    private static SharedPreferences prefs(Context context) {
        Context c = context != null ? context : appContext;
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        final SharedPreferences.Editor editor = prefs(context).edit().putString(key, value);
        if (fixMainThreadPrefsAccess && Looper.myLooper() == Looper.getMainLooper()) {
            runInBackground(editor::commit);
        } else {
            editor.commit();
        }
    }

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void setFixMainThreadPrefsAccess(Context context, boolean shouldFix) {
        fixMainThreadPrefsAccess = shouldFix;
    }
}
