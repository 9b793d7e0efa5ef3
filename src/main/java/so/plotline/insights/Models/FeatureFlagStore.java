/*
 * Keeps feature flags in a static concurrent map keyed by flag key, shared by every instance and
 * every static call. Constructing an instance opens the database and loads the stored flags
 * through setFlags. setFlags clears the map and refills it from a list. The three lookups return
 * false or null for a null or unknown key.
 */
package so.plotline.insights.Models;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Database.FeatureFlagEntity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * The user's feature flags by key. Created at init with the flags stored on the last run, so they
 * answer before the config arrives; FeatureFlagsTask replaces them with the config's.
 */
public class FeatureFlagStore {
    /**
     * ConcurrentHashMap rejects null keys, which is why every lookup and insert checks the key
     * first.
     */
    public static final Map<String, FeatureFlagEntity> flags = new ConcurrentHashMap<>();

    public FeatureFlagStore(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            // On any exception during the database load, the map keeps whatever it held before.
            setFlags(Plotline.getInstance().getDb().getFeatureFlagDao().getAll());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Flags with a null key are dropped; when keys repeat, the entry later in the list wins.
     */
    public static void setFlags(List<FeatureFlagEntity> list) {
        flags.clear();
        for (FeatureFlagEntity flag : list) {
            if (flag.key != null) {
                flags.put(flag.key, flag);
            }
        }
    }

    /**
     * False for a null key, an unknown key, or an inTargetGroup that is null or false; never null.
     */
    public static Boolean isFeatureEnabled(String key) {
        FeatureFlagEntity flag = key != null ? flags.get(key) : null;
        return flag != null && Boolean.TRUE.equals(flag.inTargetGroup);
    }

    public static String getFeatureFlag(String key) {
        FeatureFlagEntity flag = key != null ? flags.get(key) : null;
        return flag != null ? flag.variantId : null;
    }

    public static String getFeatureFlagPayload(String key) {
        FeatureFlagEntity flag = key != null ? flags.get(key) : null;
        return flag != null ? flag.payload : null;
    }
}
