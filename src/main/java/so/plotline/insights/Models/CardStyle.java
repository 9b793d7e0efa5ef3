/*
 * Parses a card's colours and text sizes from JSON, returning null for a null object. Missing
 * colour keys give null. Each size is read only when its key exists, so an absent size stays null,
 * letting callers tell "unset" apart from a number.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CardStyle {
    public String backgroundColor;
    public Float titleSize;
    public String titleColor;
    public Float subtitleSize;
    public String subtitleColor;
    public Float badgeSize;
    public String badgeTextColor;
    public String badgeBackgroundColor;

    public static CardStyle fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardStyle style = new CardStyle();
        style.backgroundColor = json.optString("backgroundColor", null);
        // For a key that is present but not numeric, optDouble gives NaN, and the float cast keeps
        // it.
        style.titleSize = json.has("titleSize") ? (float) json.optDouble("titleSize") : null;
        style.titleColor = json.optString("titleColor", null);
        style.subtitleSize = json.has("subtitleSize") ? (float) json.optDouble("subtitleSize") : null;
        style.subtitleColor = json.optString("subtitleColor", null);
        style.badgeSize = json.has("badgeSize") ? (float) json.optDouble("badgeSize") : null;
        style.badgeTextColor = json.optString("badgeTextColor", null);
        style.badgeBackgroundColor = json.optString("badgeBackgroundColor", null);
        return style;
    }
}
