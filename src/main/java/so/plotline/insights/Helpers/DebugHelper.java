package so.plotline.insights.Helpers;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import so.plotline.insights.Plotline;

/** Logging (quiet unless Plotline.debug(true)) and the SDK's debug and analytics events. */
public class DebugHelper {
    private static final String TAG = "Plotline";

    private static boolean isEnabled() {
        return Plotline.getInstance().getShouldEnableDebug();
    }

    public static void log(String message) {
        if (isEnabled()) {
            // valueOf turns a null message into the text "null".
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void logException(Throwable e) {
        if (isEnabled()) {
            Log.e(TAG, "Exception", e);
        }
    }

    public static void logError(Throwable e) {
        if (isEnabled()) {
            // Logs only the throwable's text, without the stack trace that logException includes.
            Log.e(TAG, String.valueOf(e));
        }
    }

    // Tracked as an event named after the code, only when the config's shouldEnableDebugEvents is on.
    public static void sendDebugEvent(DebugCode code, Map<String, ?> properties) {
        try {
            // Any failure, including building the JSON from properties, is only logged and never
            // thrown.
            if (Plotline.getInstance().getShouldEnableDebugEvents()) {
                PlotlineUtils.trackEvent(code.name(), new JSONObject(properties), new JSONObject());
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    // Tracked as an event named after the code, only when the config enables that code.
    public static void sendAnalyticsEvent(AnalyticsCode code, Map<String, ?> properties) {
        try {
            if (Plotline.getInstance().getEnabledAnalyticsCodes().contains(code.name())) {
                PlotlineUtils.trackEvent(code.name(), new JSONObject(properties), new JSONObject());
            }
        } catch (Exception e) {
            logException(e);
        }
    }
}
