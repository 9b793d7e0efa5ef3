package so.plotline.insights.Models;

import org.json.JSONObject;

// A push as the server sends it: its ids, channel and the two layouts PushViewBuilder builds.
// Nested values may come as JSON text (push data holds only strings) or as objects.
public class PushPayload {
    public String notificationId;
    public String campaignId;
    public String channelId;
    public String channelName;
    public boolean shouldDownsample;
    public FlowScreen expandedLayout;
    public FlowScreen collapsedLayout;
    // Duration of the layout's PROGRESS bar; 0 when it has none.
    public long progressDurationMs;

    /**
     * getString turns an object into its JSON text as well, so new JSONObject parses either form.
     * A missing notificationId or expandedLayout throws.
     */
    public static PushPayload fromJson(JSONObject json) throws Exception {
        PushPayload payload = new PushPayload();
        payload.notificationId = json.getString("notificationId");
        payload.campaignId = json.optString("campaignId", null);
        payload.channelId = json.optString("channelId", "plotline_push");
        payload.channelName = json.optString("channelName", "Notifications");
        payload.shouldDownsample = json.optBoolean("shouldDownsample", true);
        payload.expandedLayout = FlowScreen.fromJson(new JSONObject(json.getString("expandedLayout")));
        if (json.has("collapsedLayout")) {
            payload.collapsedLayout = FlowScreen.fromJson(new JSONObject(json.getString("collapsedLayout")));
        }
        // The expanded layout's bar is used first. The collapsed one counts only when the expanded
        // layout has none.
        FlowScreen progress = findProgress(payload.expandedLayout);
        if (progress == null) {
            progress = findProgress(payload.collapsedLayout);
        }
        if (progress != null && progress.timer != null) {
            // An absolute timer holds the wall-clock end time, a relative one the duration.
            payload.progressDurationMs = TimerConfig.ABSOLUTE.equals(progress.timer.type)
                    ? Math.max(0L, progress.timer.durationMillis - System.currentTimeMillis())
                    : progress.timer.durationMillis;
        }
        return payload;
    }

    /**
     * Depth-first, in child order; the first PROGRESS node found wins.
     */
    private static FlowScreen findProgress(FlowScreen node) {
        if (node == null) {
            return null;
        }
        if ("PROGRESS".equals(node.type)) {
            return node;
        }
        if (node.children != null) {
            for (FlowScreen child : node.children) {
                FlowScreen found = findProgress(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
