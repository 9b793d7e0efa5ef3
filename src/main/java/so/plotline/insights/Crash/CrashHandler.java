/*
 * Wraps the default uncaught-exception handler that was in place when install was called. On a
 * crash, the handler saves a JSON report to files/plotline_crashes/<millis>.json and then forwards
 * the throwable to the earlier handler. uploadPendingCrashes reads each saved file, parses it and
 * passes it to ClickTracker. A file is deleted only from the response callback.
 */
package so.plotline.insights.Crash;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Plotline;

/**
 * Writes an uncaught exception as a crash report file, then hands it to the handler that was
 * installed before. The reports are sent on the next start by uploadPendingCrashes.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The application context, because this handler lives as long as the process and must not hold
     * an activity.
     */
    private final Context appContext;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.appContext = context.getApplicationContext();
        this.previousHandler = previousHandler;
    }

    public static void install(Context context) {
        // The old default is captured before it is replaced. Calling install twice therefore
        // chains two CrashHandlers, and both write a report for one crash.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    private static File crashDir(Context context) {
        return new File(context.getFilesDir(), "plotline_crashes");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Throwable is caught so that any failure while building or writing the report still lets
        // the crash reach the earlier handler.
        try {
            JSONObject report = new JSONObject();
            report.put("timestamp", System.currentTimeMillis());
            report.put("thread", thread.getName());
            report.put("exception", throwable.getClass().getName());
            report.put("message", throwable.getMessage());
            report.put("stackTrace", Log.getStackTraceString(throwable));
            report.put("page", Plotline.getInstance().getCurrentPage());
            report.put("appVersion", SettingsStore.get(appContext, "appVersion", ""));
            File dir = crashDir(appContext);
            // Its result is not checked: if the directory cannot be made, the FileOutputStream
            // below throws and the catch logs it.
            dir.mkdirs();
            // Written at once: the process is about to end.
            FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".json"));
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
        } catch (Throwable e) {
            DebugHelper.logException(e);
        }
        // Null when no default handler was set before install; then nothing further runs here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    // Sends every stored report; each file is removed once the server has taken it.
    public static void uploadPendingCrashes(Context context) {
        // listFiles returns null when the directory does not exist, which is the case when no
        // crash was ever written.
        File[] files = crashDir(context).listFiles();
        if (files == null) return;
        for (final File file : files) {
            try {
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                in.read(bytes);
                in.close();
                // The delete happens only in the response callback. A file whose send never calls
                // it stays on disk for the next call.
                ClickTracker.sendCrashReport(new JSONObject(new String(bytes, "UTF-8")), response -> file.delete());
            } catch (Exception e) {
                // A file that fails to read or parse is logged and left in place, and the loop
                // goes on to the next one.
                DebugHelper.logException(e);
            }
        }
    }
}
