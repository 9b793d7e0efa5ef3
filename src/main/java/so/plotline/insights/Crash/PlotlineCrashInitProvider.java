/*
 * The setting is kept as a string. onCreate installs the handler only when the stored value is
 * exactly "true", with "false" as the default. Because onCreate runs once per process, a change
 * made through setCrashAnalyticsEnabled takes effect on the next start. The data operations are
 * empty and return null or 0.
 */
package so.plotline.insights.Crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Declared in the manifest so that it is created with the app, before any activity: it installs
 * the CrashHandler when the last config turned crash analytics on.
 */
public class PlotlineCrashInitProvider extends ContentProvider {
    private static final String KEY = "shouldEnableCrashAnalytics";

    public static void setCrashAnalyticsEnabled(Context context, boolean enabled) {
        // Goes through SettingsStore.put, which defers the commit to a background thread when
        // called on the main thread.
        SettingsStore.put(context, KEY, String.valueOf(enabled));
    }

    @Override
    public boolean onCreate() {
        try {
            if ("true".equals(SettingsStore.get(getContext(), KEY, "false"))) {
                CrashHandler.install(getContext());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // True reports the provider as loaded, even when reading the setting or installing failed.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
