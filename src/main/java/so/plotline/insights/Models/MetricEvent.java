package so.plotline.insights.Models;

import org.json.JSONObject;

/** An event sent to the server by the events batch uploader. */
public class MetricEvent {
    public String eventName;
    public JSONObject properties;
    public long timestamp;

    /**
     * Null properties become an empty object. The timestamp is when the event was made, not when
     * it is sent.
     */
    public MetricEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties != null ? properties : new JSONObject();
        this.timestamp = System.currentTimeMillis();
    }
}
