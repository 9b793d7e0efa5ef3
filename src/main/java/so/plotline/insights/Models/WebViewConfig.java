/*
 * Holds the settings for a WebView: zoom and viewport options, whether content is loaded as HTML
 * against a base URL, touch interception, and which release steps to run. fromJson starts from a
 * fresh instance, so a key the JSON lacks keeps the field's initializer value, and a null object
 * gives null rather than defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class WebViewConfig {
    public boolean supportZoom = false;
    public boolean builtInZoomControls = false;
    public boolean displayZoomControls = false;
    public boolean useWideViewPort = true;
    public boolean loadWithOverviewMode = true;
    public boolean loadAsHtml = false;
    public String baseUrl;
    public boolean interceptTouch = false;
    // release steps
    public boolean stopLoadingOnRelease = true;
    public boolean pauseOnRelease = true;
    public boolean pauseTimersOnRelease = false;
    public boolean loadBlankOnRelease = true;
    public boolean removeJsInterfaceOnRelease = true;
    public boolean destroyOnRelease = true;

    public static WebViewConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        WebViewConfig c = new WebViewConfig();
        // Each read passes the field's own default as the fallback, so changing a default above
        // also changes the parse result for every config that omits that key.
        c.supportZoom = json.optBoolean("supportZoom", c.supportZoom);
        c.builtInZoomControls = json.optBoolean("builtInZoomControls", c.builtInZoomControls);
        c.displayZoomControls = json.optBoolean("displayZoomControls", c.displayZoomControls);
        c.useWideViewPort = json.optBoolean("useWideViewPort", c.useWideViewPort);
        c.loadWithOverviewMode = json.optBoolean("loadWithOverviewMode", c.loadWithOverviewMode);
        c.loadAsHtml = json.optBoolean("loadAsHtml", c.loadAsHtml);
        // baseUrl has no field default, and the explicit null fallback keeps it null when the key
        // is absent instead of turning it into an empty string.
        c.baseUrl = json.optString("baseUrl", null);
        c.interceptTouch = json.optBoolean("interceptTouch", c.interceptTouch);
        c.stopLoadingOnRelease = json.optBoolean("stopLoadingOnRelease", c.stopLoadingOnRelease);
        c.pauseOnRelease = json.optBoolean("pauseOnRelease", c.pauseOnRelease);
        c.pauseTimersOnRelease = json.optBoolean("pauseTimersOnRelease", c.pauseTimersOnRelease);
        c.loadBlankOnRelease = json.optBoolean("loadBlankOnRelease", c.loadBlankOnRelease);
        c.removeJsInterfaceOnRelease = json.optBoolean("removeJsInterfaceOnRelease", c.removeJsInterfaceOnRelease);
        c.destroyOnRelease = json.optBoolean("destroyOnRelease", c.destroyOnRelease);
        return c;
    }
}
