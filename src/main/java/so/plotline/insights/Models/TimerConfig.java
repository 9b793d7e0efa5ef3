package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A RELATIVE timer's value is a duration in ms; an ABSOLUTE timer's value is a wall-clock end
 * time in ms.
 */
public class TimerConfig {
    public static final String ABSOLUTE = "ABSOLUTE";
    public static final String TYPE_ABSOLUTE = ABSOLUTE;
    public static final String RELATIVE = "RELATIVE";

    public String type = RELATIVE;
    public long value;
    public long durationMillis;

    public static TimerConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TimerConfig t = new TimerConfig();
        t.type = json.optString("type", RELATIVE);
        t.value = json.optLong("value", 0);
        // For either type durationMillis is a copy of value, so for an ABSOLUTE timer it holds the
        // end time rather than a duration.
        t.durationMillis = t.value;
        return t;
    }
}
