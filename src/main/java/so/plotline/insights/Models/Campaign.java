/*
 * Parses a campaign JSON object into its id, condition array, condition parameters and a
 * ModalConfig. The ModalConfig is built from the "modal" object and the campaign id; missing keys
 * leave null fields, and a missing id is passed on as null.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/** A journey's campaign: shown when its conditions hold for the user. */
public class Campaign {
    public String id;
    public JSONArray conditions;
    public JSONObject conditionParams;
    public ModalConfig modalConfig;

    public static Campaign fromJson(JSONObject json) {
        Campaign campaign = new Campaign();
        campaign.id = json.optString("id", null);
        campaign.conditions = json.optJSONArray("conditions");
        campaign.conditionParams = json.optJSONObject("conditionParams");
        campaign.modalConfig = ModalConfig.fromJson(json.optJSONObject("modal"), campaign.id);
        return campaign;
    }
}
