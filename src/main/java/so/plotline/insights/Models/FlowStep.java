package so.plotline.insights.Models;

import org.json.JSONObject;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * One step of a flow from the config's "flows". Anchored types (TOOLTIP, SPOTLIGHT, BANNER,
 * BADGE, COACHMARK) point at an element of the app; other types show their screen on their own.
 */
public class FlowStep {
    /**
     * Null when the config gives no "id"; idOf and nextStep's target lookup then never match this
     * step by id.
     */
    public String id;
    /**
     * Defaults to "", which isAnchored treats as not anchored.
     */
    public String type;
    public String flowId;
    public FlowScreen screen;
    // The anchor: its fragment id, element id and text selector (PlotlineViewPositionCallback.getView
    // takes them in this order).
    public String clientFragmentId;
    public String clientElementId;
    public ClientElementSelector clientElementSelector;
    // Insets of the screen ([top, right, bottom, left] in dp) the anchor must lie within.
    public JSONArray margin;
    public boolean shouldDelayRender;
    public boolean attachAnchorView;
    // Pages as the config names them, and the same with the "a:" prefix trackPage gives them.
    public List<String> targetPages = new ArrayList<>();
    public Set<String> allowedPages = new HashSet<>();
    // Widget steps: whether the widget is on, and whether its card height follows the smallest.
    public boolean isEnabled;
    public boolean shouldResize;

    public FlowStep(JSONObject json, String flowId) {
        this.flowId = flowId;
        this.id = json.optString("id", null);
        this.type = json.optString("type", "");
        JSONObject screenJson = json.optJSONObject("screen");
        // A missing "screen" gives an empty FlowScreen, so screen is never null.
        this.screen = screenJson != null ? FlowScreen.fromJson(screenJson) : new FlowScreen();
        // Unlike clientElementId, a missing fragment id becomes "" and never null.
        this.clientFragmentId = json.optString("clientFragmentId", "");
        this.clientElementId = json.optString("clientElementId", null);
        this.clientElementSelector = ClientElementSelector.fromJson(json.optJSONObject("clientElementSelector"));
        this.margin = json.optJSONArray("margin");
        this.shouldDelayRender = json.optBoolean("shouldDelayRender", false);
        this.attachAnchorView = json.optBoolean("attachAnchorView", false);
        // Defaults to on; only an explicit false turns a widget off.
        this.isEnabled = json.optBoolean("isEnabled", true);
        this.shouldResize = json.optBoolean("shouldResize", false);
        this.targetPages = PlotlineUtils.jsonToStringList(json.optJSONArray("targetPages"));
        // Both spellings match. "home" and "a:home" both become "a:home", and no page gets a
        // double prefix.
        for (String page : this.targetPages) {
            this.allowedPages.add(page.startsWith("a:") ? page : "a:" + page);
        }
    }

    /**
     * Null-safe, so callers can pass "no current step" without checking first.
     */
    public static String idOf(FlowStep step) {
        return step != null ? step.id : null;
    }

    public boolean isAnchored() {
        switch (type) {
            case "TOOLTIP":
            case "SPOTLIGHT":
            case "BANNER":
            case "BADGE":
            case "COACHMARK":
                return true;
            default:
                return false;
        }
    }
}
