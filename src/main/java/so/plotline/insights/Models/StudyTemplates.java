/*
 * Parses one study question into fields with a default for each absent key, and builds a fixed
 * four-question sample study. getMockStudySteps runs each sample through the same constructor as
 * real config questions, so the samples get the same defaults as real ones.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a study, from an entry of the study's "questions". Types shown by
 * QuestionScreen: SINGLE_CHOICE, MULTIPLE_CHOICE (options {"text", "icon": {"url"}}), RATING
 * (stars 1..maxRating), SMILEY_RATING (answers "0".."4"), TEXT; a "flowScreen" question shows
 * that screen. An answer is the chosen option's text, or the rating, or the typed text.
 */
public class StudyTemplates {
    public String id;
    public String type;
    public String question;
    public String description;
    public String imageUrl;
    public String placeholder;
    public int maxRating;
    public JSONArray options;
    public JSONArray actions;
    public boolean preventDismiss;
    public FlowScreen flowScreen;

    public StudyTemplates(JSONObject json) {
        id = json.optString("id");
        // A question with no type is shown as a single choice.
        type = json.optString("type", "SINGLE_CHOICE");
        question = json.optString("question");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        // Text questions get a stock hint, and ratings go up to 5 stars unless maxRating is given.
        placeholder = json.optString("placeholder", "Type here...");
        maxRating = json.optInt("maxRating", 5);
        // options and actions are never null: absent or non-array values become empty arrays, so
        // callers can loop without checks.
        options = json.optJSONArray("options") != null ? json.optJSONArray("options") : new JSONArray();
        actions = json.optJSONArray("actions") != null ? json.optJSONArray("actions") : new JSONArray();
        preventDismiss = json.optBoolean("preventDismiss", false);
        flowScreen = FlowScreen.fromJson(json.optJSONObject("flowScreen"));
    }

    /**
     * The list order is the order in which the questions are asked. If a put throws, the questions
     * added before it are still returned.
     */
    public static List<StudyTemplates> getMockStudySteps() {
        List<StudyTemplates> steps = new ArrayList<>();
        try {
            steps.add(new StudyTemplates(new JSONObject()
                .put("id", "mock1").put("type", "SINGLE_CHOICE")
                .put("question", "How did you hear about us?")
                .put("options", choices("Friends", "Social media", "Search", "Other"))));
            // The smiley question needs no options, since its answers are the fixed values "0" to
            // "4".
            steps.add(new StudyTemplates(new JSONObject()
                .put("id", "mock2").put("type", "SMILEY_RATING")
                .put("question", "How do you feel about the app?")));
            steps.add(new StudyTemplates(new JSONObject()
                .put("id", "mock3").put("type", "MULTIPLE_CHOICE")
                .put("question", "Which features do you use?")
                .put("options", choices("Search", "Favourites", "Sharing"))));
            steps.add(new StudyTemplates(new JSONObject()
                .put("id", "mock4").put("type", "TEXT")
                .put("question", "Anything else you would like to tell us?")));
        } catch (JSONException e) {
            so.plotline.insights.Helpers.DebugHelper.logException(e);
        }
        return steps;
    }

    /**
     * Each option gets only a "text" key and no icon, e.g. choices("Search") gives
     * [{"text":"Search"}].
     */
    private static JSONArray choices(String... texts) throws JSONException {
        JSONArray options = new JSONArray();
        for (String text : texts) {
            options.put(new JSONObject().put("text", text));
        }
        return options;
    }
}
