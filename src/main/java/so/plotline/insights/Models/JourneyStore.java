/*
 * Keeps the campaigns parsed from the config's journeys and a set of shown journey ids; load
 * appends to the list and clear empties only the list.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Helpers.DebugHelper;

/** The config's "journeys", each a campaign, and the ids of those already shown. */
public class JourneyStore {
    /**
     * Both collections are thread-safe, so they can be read while load adds to them.
     */
    public List<Campaign> campaigns = new CopyOnWriteArrayList<>();
    public Set<String> shownIds = Collections.synchronizedSet(new HashSet<String>());

    public void load(JSONArray journeys) {
        // A null array loads nothing, and a failing entry is logged and skipped.
        for (int i = 0; journeys != null && i < journeys.length(); i++) {
            try {
                campaigns.add(Campaign.fromJson(journeys.getJSONObject(i)));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * shownIds is left as it is, so shown journeys stay recorded after the campaigns are reloaded.
     */
    public void clear() {
        campaigns.clear();
    }
}
