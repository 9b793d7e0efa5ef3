/*
 * Parses a card's image URL, title, subtitle and badge text from JSON, returning null for a null
 * object. A missing key leaves its field null rather than an empty string.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CardContent {
    public String imageUrl;
    public String title;
    public String subtitle;
    public String badge;

    public static CardContent fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardContent content = new CardContent();
        content.imageUrl = json.optString("imageUrl", null);
        content.title = json.optString("title", null);
        content.subtitle = json.optString("subtitle", null);
        content.badge = json.optString("badge", null);
        return content;
    }
}
