/*
 * Both methods do nothing when Plotline has no database yet: getConfig returns null and saveConfig
 * returns. saveConfig clears and inserts inside one transaction, so readers never see an empty
 * table or two rows. fetchedAt is the save time in epoch milliseconds.
 */
package so.plotline.insights.Database;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/** The config cache on init_data: one row, the last fetched config. */
public class ConfigStore {
    public static CachedConfig getConfig() {
        UserDatabase db = Plotline.getInstance().getDb();
        return db == null ? null : db.getConfigDao().getLatest();
    }

    public static void saveConfig(String configJson, Long maxAge) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return;
            CachedConfig config = new CachedConfig();
            config.configJson = configJson;
            config.maxAge = maxAge;
            config.fetchedAt = System.currentTimeMillis();
            db.runInTransaction(() -> {
                db.getConfigDao().deleteAll();
                db.getConfigDao().insert(config);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
