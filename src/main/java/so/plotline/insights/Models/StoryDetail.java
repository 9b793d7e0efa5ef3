package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A story with its slides, as StoryLauncher shows it. Each slide has an "id" and a "screen".
 */
public class StoryDetail {
    public String id;
    public List<JSONObject> slides = new ArrayList<>();

    public StoryDetail(JSONObject json) {
        id = json.optString("id");
        JSONArray arr = json.optJSONArray("slides");
        // Entries that are not objects are skipped, so slide indexes count only the kept slides.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject slide = arr.optJSONObject(i);
            if (slide != null) {
                slides.add(slide);
            }
        }
    }

    /**
     * Returns -1 when no slide has this id. A slide without an "id" only matches "".
     */
    public int indexOfSlide(String slideId) {
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).optString("id").equals(slideId)) {
                return i;
            }
        }
        return -1;
    }
}
