package so.plotline.insights.Database;

import android.content.Context;

import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Plotline;

/** Removes what belongs to the user on logout: the user's rows, flags and the events queued for the listener. */
public class UserDataCleaner {
    public static void clear(Context context) {
        // Prefs and memory are cleared before the database check, so they are emptied even when no
        // database exists.
        SettingsStore.put(context, "pendingEvents", "[]");
        FeatureFlagStore.flags.clear();
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) return;
        // All tables are cleared in one transaction; widget_data and shown_notifications are kept.
        db.runInTransaction(() -> {
            db.getEventDao().deleteAll();
            db.getAttributeDao().deleteAll();
            db.getConfigDao().deleteAll();
            db.getStoryDao().deleteAll();
            db.getStoredEventDao().deleteAll();
            db.getFeatureFlagDao().deleteAll();
        });
    }
}
