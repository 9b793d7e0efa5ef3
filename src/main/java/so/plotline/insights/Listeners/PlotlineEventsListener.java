/*
 * Callback interface that receives an event name and its properties as JSON.
 */
package so.plotline.insights.Listeners;

import org.json.JSONObject;

public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
