package so.plotline.insights.Models;

import org.json.JSONObject;

// What a clickable view of a push does: its effect, its target and the action name it is tracked with.
public class ClickAction {
    public String action;
    public String effect;
    public String target;
    public String platform;
    public Boolean requireDismiss;
    public Boolean isDismissed;

    /**
     * Null for a missing object. Absent keys take the defaults: action "", effect "NONE", platform
     * "ANDROID".
     */
    public static ClickAction fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ClickAction clickAction = new ClickAction();
        clickAction.action = json.optString("action", "");
        clickAction.effect = json.optString("effect", "NONE");
        // A target object (callback data, event) is kept as its JSON text.
        clickAction.target = json.has("target") ? json.optString("target") : null;
        clickAction.platform = json.optString("platform", "ANDROID");
        // Both flags are null when absent, so unset can be told from false.
        clickAction.requireDismiss = json.has("requireDismiss") ? json.optBoolean("requireDismiss") : null;
        clickAction.isDismissed = json.has("isDismissed") ? json.optBoolean("isDismissed") : null;
        return clickAction;
    }
}
