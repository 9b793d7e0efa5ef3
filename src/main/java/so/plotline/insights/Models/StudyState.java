/*
 * Turns one study object into public fields, filling a default for each absent key so that readers
 * need not check for missing values.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * One study of the config's "studies": {"studyId", "triggers": [event names], "properties"
 * (labels of its events), "questions", "showThankYouScreen", "thankYouScreenText",
 * "thankYouImageUrl", "thankYouImageWidth", "hidePlotline"}.
 */
public class StudyState {
    public String studyId;
    public List<String> triggers;
    public JSONObject properties;
    public List<StudyTemplates> questions = new ArrayList<>();
    public boolean showThankYouScreen;
    public String thankYouScreenText;
    public String thankYouImageUrl;
    public int thankYouImageWidth;
    public boolean hidePlotline;

    public StudyState(JSONObject json) {
        // optString without a default gives "" when the key is absent, so StudyStore files such a
        // study under "".
        studyId = json.optString("studyId");
        triggers = PlotlineUtils.jsonToStringList(json.optJSONArray("triggers"));
        // A missing or non-object "properties" becomes an empty object, never null.
        properties = json.optJSONObject("properties") != null ? json.optJSONObject("properties") : new JSONObject();
        JSONArray qs = json.optJSONArray("questions");
        // Entries that are not objects are skipped, so questions can end up empty, and StudyStore
        // never shows a study with no questions.
        for (int i = 0; qs != null && i < qs.length(); i++) {
            JSONObject q = qs.optJSONObject(i);
            if (q != null) questions.add(new StudyTemplates(q));
        }
        // The thank-you screen is on by default with a stock text; with no image, the URL is ""
        // and the width is 0.
        showThankYouScreen = json.optBoolean("showThankYouScreen", true);
        thankYouScreenText = json.optString("thankYouScreenText", "Thanks for your input");
        thankYouImageUrl = json.optString("thankYouImageUrl", "");
        thankYouImageWidth = json.optInt("thankYouImageWidth", 0);
        hidePlotline = json.optBoolean("hidePlotline", false);
    }
}
