/*
 * Callback interface that receives a redirect's key-value pairs as a HashMap of strings.
 */
package so.plotline.insights.Listeners;

import java.util.HashMap;

public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> keyValuePairs);
}
