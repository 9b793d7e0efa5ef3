package so.plotline.insights.Helpers;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

/**
 * The app's WebView set by Plotline.setWebView: flow anchors may be elements of its page, found
 * by id (or a data-plotline-id attribute) with a script run in the page. Web elements belong to
 * no fragment.
 */
public class WebViewHelper {
    public static WebViewHelper instance;

    public WeakReference<WebView> webView = new WeakReference<>(null);
    // The WebView itself: its place in the window offsets the rects the page reports.
    public View windowOffset;
    public WeakReference<Activity> activity = new WeakReference<>(null);
    public boolean active = false;

    public interface SearchCallback {
        void onElements(JSONArray elements);

        // The element's rect in px within the WebView, or null when it is not shown.
        void onRect(RectF rect);

        void onPresentObjects(List<ElementSearchObject> elementSearchObjects);
    }

    public static WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    public void attach(WebView webView, Activity activity) {
        this.webView = new WeakReference<>(webView);
        this.windowOffset = webView;
        this.activity = new WeakReference<>(activity);
        this.active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Active while its WebView is on a window and, when an activity was given, that one is resumed.
    public static boolean isWebViewActive() {
        WebViewHelper helper = getInstance();
        WebView view = helper.webView.get();
        Activity activity = helper.activity.get();
        return helper.active && view != null && view.isAttachedToWindow()
                && (activity == null || activity == Plotline.getInstance().getResumedActivity());
    }

    public static String elementScript(String id) {
        // quote escapes the id into a JS string literal. For id abc the script reads
        // getElementById("abc"), and the attribute selector is joined at run time.
        return "var e=document.getElementById(" + JSONObject.quote(id) + ")||document.querySelector('[data-plotline-id=\"'+"
                + JSONObject.quote(id) + "+'\"]');";
    }

    public static void searchElement(String fragmentId, String viewId, final SearchCallback callback) {
        WebView view = getInstance().webView.get();
        // Answers null at once when there is no WebView or no id, or when a fragment is named.
        if (view == null || viewId == null || (fragmentId != null && !fragmentId.isEmpty())) {
            callback.onRect(null);
            return;
        }
        String script = "(function(){" + elementScript(viewId)
                + "if(!e)return null;var r=e.getBoundingClientRect();if(r.width<=0||r.height<=0)return null;"
                + "return [r.left,r.top,r.right,r.bottom];})()";
        // The result comes back later on the main thread; every path calls onRect once.
        view.evaluateJavascript(script, value -> {
            try {
                // evaluateJavascript passes back the result as JSON text, so a null return arrives
                // as the string "null".
                JSONArray r = value == null || value.equals("null") ? null : new JSONArray(value);
                // CSS px of a page sized to the device are dp.
                callback.onRect(r == null ? null : new RectF(DensityUtils.dpToPx((float) r.getDouble(0)), DensityUtils.dpToPx((float) r.getDouble(1)),
                        DensityUtils.dpToPx((float) r.getDouble(2)), DensityUtils.dpToPx((float) r.getDouble(3))));
            } catch (Exception e) {
                DebugHelper.logException(e);
                // A malformed result is reported as not shown.
                callback.onRect(null);
            }
        });
    }

    // Answers the objects whose element is shown in the page.
    public static void searchElements(final List<ElementSearchObject> objects, final SearchCallback callback) {
        final List<ElementSearchObject> present = new ArrayList<>();
        WebView view = getInstance().webView.get();
        JSONArray ids = new JSONArray();
        for (ElementSearchObject object : objects) {
            // ids follows the order of objects, so the i-th answer belongs to the i-th object.
            ids.put(object.clientElementId);
        }
        if (view == null) {
            // With no WebView, the answer is an empty list, given at once.
            callback.onPresentObjects(present);
            return;
        }
        // The ids array is written into the script as a JS literal. The quoted "__id__" becomes
        // the variable id, so every id goes through the same lookup.
        String script = "(function(){return " + ids + ".map(function(id){" + elementScript("__id__").replace("\"__id__\"", "id")
                + "if(!e)return false;var r=e.getBoundingClientRect();return r.width>0&&r.height>0;});})()";
        view.evaluateJavascript(script, value -> {
            try {
                JSONArray found = new JSONArray(value);
                // Stops at the shorter list; any objects past the end of the answer count as
                // absent.
                for (int i = 0; i < objects.size() && i < found.length(); i++) {
                    ElementSearchObject object = objects.get(i);
                    // Objects tied to a fragment never count as present here.
                    if (found.optBoolean(i) && (object.clientFragmentId == null || object.clientFragmentId.isEmpty())) {
                        present.add(object);
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // Always answered, even after a failure, with whatever was collected by then.
            callback.onPresentObjects(present);
        });
    }
}
