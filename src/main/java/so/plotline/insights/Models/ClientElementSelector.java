package so.plotline.insights.Models;

import org.json.JSONObject;

/** Finds an anchor by its text: type REGEX, CONTAINS or EQUALS, then nthParent levels up. */
public class ClientElementSelector {
    public String type;
    public String text;
    public int nthParent = 0;

    /**
     * Needs a type and non-empty text. It does not check that type is one of the three names, and
     * nthParent 0 is allowed.
     */
    public static boolean isValid(ClientElementSelector selector) {
        return selector != null && selector.type != null && selector.text != null && !selector.text.isEmpty();
    }

    // Null when the config names no selector.
    public static ClientElementSelector fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ClientElementSelector selector = new ClientElementSelector();
        selector.type = json.optString("type", null);
        selector.text = json.optString("text", null);
        // 0 means the matched element itself, with no levels up.
        selector.nthParent = json.optInt("nthParent", 0);
        return selector;
    }
}
