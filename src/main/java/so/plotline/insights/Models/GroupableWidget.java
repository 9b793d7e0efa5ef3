package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A widget (by client element id) that sits in a group of widgets, and is scaled by the config's
 * groupedWidgetScaleFactors for the current orientation.
 */
public class GroupableWidget {
    public String id;

    public GroupableWidget(JSONObject json) {
        // A missing "id" becomes "".
        id = json.optString("id");
    }
}
