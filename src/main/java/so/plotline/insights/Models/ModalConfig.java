/*
 * Builds a modal's settings from its JSON and tags them with the owning campaign's id.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A campaign's modal: its screens, shown one after the other on NEXT. */
public class ModalConfig {
    public boolean enabled;
    public String campaignId;
    public List<FlowScreen> screens = new ArrayList<>();

    public static ModalConfig fromJson(JSONObject json, String campaignId) {
        // A missing modal block gives null, not an empty config, so callers must check.
        if (json == null) {
            return null;
        }
        ModalConfig config = new ModalConfig();
        // A modal without an "enabled" key counts as on.
        config.enabled = json.optBoolean("enabled", true);
        config.campaignId = campaignId;
        config.screens = FlowScreen.listFromJson(json.optJSONArray("screens"));
        return config;
    }
}
