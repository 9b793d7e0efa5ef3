/*
 * Receives the JSON array of element positions that getAllElements reports.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;

public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positions);
}
