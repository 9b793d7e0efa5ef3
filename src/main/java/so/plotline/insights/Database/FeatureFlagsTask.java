/*
 * Each array entry that is not an object is skipped. featureFlagId falls back to key, so
 * {"key":"new_checkout"} is stored under id "new_checkout"; two such entries with the same key
 * leave only the later row. A missing key becomes "", a missing experimentType or variantId
 * becomes null, and payload is kept as JSON text or null. The in-memory store is set before the
 * database write, so flags can be read even if storing fails. onPostExecute runs on the main
 * thread and marks the flags loaded even after an exception. Each listener's failure is caught on
 * its own, and the list is cleared afterwards.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Plotline;

/**
 * Stores the config's "featureFlags" in memory and on the feature_flags table, then marks the
 * flags loaded and calls each waiting listener once on the main thread.
 */
public class FeatureFlagsTask extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final JSONArray flags;

    public FeatureFlagsTask(Context context, JSONArray flags) {
        this.context = context;
        this.flags = flags;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            List<FeatureFlagEntity> list = new ArrayList<>();
            for (int i = 0; i < flags.length(); i++) {
                JSONObject json = flags.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                FeatureFlagEntity flag = new FeatureFlagEntity();
                flag.featureFlagId = json.optString("featureFlagId", json.optString("key"));
                flag.key = json.optString("key");
                flag.inTargetGroup = json.optBoolean("inTargetGroup", false);
                flag.experimentType = json.optString("experimentType", null);
                flag.variantId = json.optString("variantId", null);
                Object payload = json.opt("payload");
                flag.payload = payload == null || payload == JSONObject.NULL ? null : payload.toString();
                list.add(flag);
            }
            FeatureFlagStore.setFlags(list);
            // The database is built here in case the task runs before anything else has built it.
            Plotline.getInstance().initializeDb(context);
            FeatureFlagDao dao = Plotline.getInstance().getDb().getFeatureFlagDao();
            dao.deleteAll();
            dao.insertAll(list);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        Plotline.getInstance().setIsFeatureFlagsLoaded(true);
        for (FeatureFlagsLoadedListener listener : Plotline.getInstance().getFeatureFlagsLoadedListeners()) {
            try {
                listener.onLoaded();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        Plotline.getInstance().clearFeatureFlagsLoadedListeners();
    }
}
