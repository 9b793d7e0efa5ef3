package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One story of a stories widget as its row shows it: the id and the title of its bubble.
 */
public class Story {
    public String id;
    public String title;

    /**
     * A missing id or title becomes "".
     */
    public Story(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
    }
}
