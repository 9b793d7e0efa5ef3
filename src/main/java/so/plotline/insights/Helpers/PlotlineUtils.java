/*
 * Static helpers that find the host app's views a campaign points at, decide whether such a view
 * is hidden under other views or fragments, convert between JSON and Java collections, track
 * events, keep groupable widgets and campaign load times, and evaluate condition rules. View
 * lookup goes from findPlotlineView to either a text selector (findViewByText, then getNthParent)
 * or a client id (tag, content description, React Native nativeId or resource name), and each path
 * ends in a depth-first search such as findVisibleViewById. Occlusion checks pair
 * captureFragmentRects with isOverlappedByFragment, and isAnchorCovered or isCoveredInActivity
 * with hasCoveringSibling and isViewCovering. State shared across calls lives in
 * drawOverrideCache, the groupable-widget flag guarded by syncLock, the cached rnNativeId, and the
 * Plotline instance's load-time map, where recordLoadStart must run before recordLoadEnd and
 * computeLoadTimes can report anything.
 */
package so.plotline.insights.Helpers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.InsightsHelper;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Modal.ModalController;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.GroupableWidget;
import so.plotline.insights.Models.ModalConfig;
import so.plotline.insights.Models.StoryDetail;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ViewScanner;

public class PlotlineUtils {
    /**
     * Maps a concrete view class to whether isSelfDrawnSurface found a draw override in its
     * hierarchy, so the reflection walk runs once per class; the concurrent map allows get and put
     * without an outside lock.
     */
    public static final Map<Class<?>, Boolean> drawOverrideCache = new ConcurrentHashMap<>();
    /**
     * Lock held by loadGroupableWidgets and updateGroupableWidgets around the flag change and
     * applyGroupableWidgets, so a lazy load from storage and a fresh update never rebuild the
     * widget map at the same time.
     */
    public static final Object syncLock = new Object();
    /**
     * Volatile so the unlocked early check in loadGroupableWidgets sees a true set under the lock
     * by another thread; once true, the stored copy is not read again.
     */
    public static volatile boolean groupableWidgetsLoaded = false;

    /**
     * A null array gives an empty list; an element that raises JSONException is logged and
     * skipped, so the list can be shorter than the array.
     */
    public static List<String> jsonToStringList(JSONArray jsonArray) {
        List<String> stringList = new ArrayList<>();

        if (jsonArray == null) {
            return stringList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return stringList;
    }

    /**
     * Same conversion as jsonToStringList, but duplicates collapse and the array order is not
     * kept: ["a","b","a"] gives a set of two.
     */
    public static Set<String> jsonToStringSet(JSONArray jsonArray) {
        Set<String> stringSet = new HashSet<>();

        if (jsonArray == null) {
            return stringSet;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringSet.add(jsonArray.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return stringSet;
    }

    /**
     * Elements that are not JSON objects raise JSONException and are skipped, so [{"a":1},"x"]
     * yields a list holding one object.
     */
    public static ArrayList<JSONObject> jsonToObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> objectList = new ArrayList<>();

        if (jsonArray == null) {
            return objectList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                objectList.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return objectList;
    }

    public static float getDensity() {
        // System resources describe the device's default display, not an activity's configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static GradientDrawable createTopRoundedDrawable(int radiusInDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // The radius is cut to whole pixels before use, e.g. 8 dp at density 2.625 gives 21.0, and
        // 7 dp gives 18.375, which becomes 18.
        float radius = (int) DensityUtils.dpToPx(radiusInDp);
        // Only the top-left and top-right corners are rounded
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        return drawable;
    }

    public static String getOrientation() {
        // Any orientation other than landscape, including an undefined one, reports "PORTRAIT".
        return Resources.getSystem().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? "PORTRAIT" : "LANDSCAPE";
    }

    public static boolean isTablet() {
        // Screen layout size is large or extra large
        int layoutSize = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE || layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Produces the identifier string a campaign uses to name a view, the reverse of
     * findViewByClientId's lookup. A string tag wins in both modes; under React Native the
     * fallback is the nativeId tag, otherwise the resource entry name, then "CD_" plus the content
     * description for bottom-navigation and tab items. A view with id buy_button and no tag gives
     * "buy_button"; a view with neither id nor tag gives null.
     */
    public static String getElementIdentifier(View childElement) {
        if (childElement == null) {
            return null;
        }

        // In React Native mode resource names and content descriptions are never consulted.
        if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            if (childElement.getTag() != null && childElement.getTag() instanceof String) {
                return childElement.getTag().toString();
            } else {
                return getRnNativeId(childElement);
            }
        } else {
            if (childElement.getTag() != null && childElement.getTag() instanceof String) {
                return childElement.getTag().toString();
            }

            if (childElement.getId() != View.NO_ID) {
                // getResourceEntryName throws when the id has no resource entry, as with ids made
                // at runtime; the exception is logged and the content-description step is tried
                // next.
                try {
                    return childElement.getResources().getResourceEntryName(childElement.getId());
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // getContentDescription API is used only when using the updated Material Design Components library
            if (!Plotline.getInstance().getShouldUseLegacyMaterial() && (childElement instanceof BottomNavigationItemView || childElement instanceof TabLayout.TabView)) {
                if (childElement.getContentDescription() != null) {
                    return "CD_" + childElement.getContentDescription().toString();
                }
            }

            return null;
        }
    }

    /**
     * A valid selector takes priority, and the client id is then ignored entirely.
     */
    public static View findPlotlineView(Activity activity, View containerView, String clientElementId, ClientElementSelector clientElementSelector) {
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return findViewBySelector(activity, containerView, clientElementSelector);
        } else {
            return findViewByClientId(activity, containerView, clientElementId);
        }
    }

    /**
     * Tries the same sources getElementIdentifier reads, in matching order: string tag, then
     * (React Native) nativeId, or (native) "CD_" content description followed by resource id name.
     * Null arguments return null, and any exception during the search is logged and returns null.
     */
    public static View findViewByClientId(Activity activity, View containerView, String clientElementId) {
        if (containerView == null || activity == null || clientElementId == null) {
            return null;
        }

        DebugHelper.log("Finding Element Id: " + clientElementId + " in function findPlotlineView");

        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                // findViewWithTag compares the tag with equals, so it finds views whose identifier
                // came from a string tag; otherwise the whole tree is walked comparing nativeIds.
                View rnView = containerView.findViewWithTag(clientElementId);
                DebugHelper.log("Found view with tag:" + rnView);
                if (rnView != null) {
                    return rnView;
                } else {
                    return findViewByNativeId(containerView, clientElementId);
                }
            } else {
                View targetView = containerView.findViewWithTag(clientElementId);
                if (targetView != null) {
                    return targetView;
                }

                // Need to use the Content Description API in case of supporting BottomNavigationView library
                boolean isClientContentDescription = clientElementId.startsWith("CD_");
                // The length check excludes a bare "CD_", which would search for empty text.
                if (isClientContentDescription && clientElementId.length() > 3) {
                    String contentDescriptionString = clientElementId.substring(3);
                    ArrayList<View> describedViews = new ArrayList<>();
                    // The framework accepts descriptions that contain the text regardless of case,
                    // so the first bottom-navigation or tab item in traversal order is returned.
                    containerView.findViewsWithText(describedViews, contentDescriptionString, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    // Matched views of other types are passed over, and with legacy material the
                    // matches are ignored, so the search falls through to the resource name.
                    if (describedViews.size() > 0 && !Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        for (final View tab : describedViews) {
                            if (tab instanceof BottomNavigationItemView) {
                                return tab;
                            } else if (tab instanceof TabLayout.TabView) {
                                return tab;
                            }
                        }
                    }
                }

                // getIdentifier returns 0 for an unknown name; the match that follows takes the
                // first view in depth-first order that carries the id and is visible to the user,
                // so repeated ids resolve to the first one on screen.
                int resId = activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName());
                return findVisibleViewById(containerView, resId);

            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * True only when the activity's configuration is landscape and its window has
     * FLAG_LAYOUT_NO_LIMITS; a null activity or any exception, such as from a missing window,
     * gives false.
     */
    public static boolean isLayoutNoLimitsLandscape(Activity activity) {
        if(activity == null) return false;

        try {
            final Window win = activity.getWindow();
            boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isNoLimitsLayout = (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
            return isNoLimitsLayout && isLandscape;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * Searches the given container first and then the current dialog fragment's view, climbs
     * nthParent levels from the text match, and returns that ancestor if it is visible to the
     * user, otherwise the first visible descendant sharing its id, or null.
     */
    public static View findViewBySelector(Activity activity, View containerView, ClientElementSelector clientElementSelector) {
        try{
            View targetView = findViewByText(activity, containerView, clientElementSelector);
            if (targetView == null) {
                DialogFragment currentDialog = PlotlineInternal.findCurrentDialogFragment();
                if (currentDialog != null) {
                    targetView = findViewByText(activity, currentDialog.getView(), clientElementSelector);
                }
            }
            if(targetView == null) {
                return null;
            }

            // nthParent 0 keeps the matched view and 2 takes its grandparent; a negative level or
            // climbing past the root gives null.
            View viewToRender = getNthParent(targetView, clientElementSelector.nthParent);
            if (viewToRender == null) {
                return null;
            }

            return findVisibleViewById(viewToRender, viewToRender.getId());
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    // Creates a throwaway WebView on the main thread to warm it up
    public static void warmUpWebView(final Context c) {
        // WebView construction must happen on the UI thread, so it is posted to the main looper
        // even when called from a background thread. The view is not kept; only the effects of
        // having built one remain.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DebugHelper.log("Initializing Plotline WebView for optimal load time");
                FlowScreen dummyStepLayout = new FlowScreen();
                dummyStepLayout.html = "<html><body></body></html>";
                new PlotlineWebView(c, dummyStepLayout);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Dispatches on the selector type: CONTAINS returns the first view the framework finds whose
     * text contains the selector text, EQUALS needs a TextView whose whole text matches ignoring
     * case, and REGEX walks the tree with findViewByRegex. Any other type, or a failure, gives
     * null.
     */
    public static View findViewByText(Activity activity, View containerView, ClientElementSelector clientElementSelector) {
        if (containerView == null || activity == null || !ClientElementSelector.isValid(clientElementSelector)) {
            return null;
        }

        DebugHelper.log("Finding Element with Text Value: " + clientElementSelector.text + " in function findPlotlineView");

        try {
            View targetView = null;
            switch (clientElementSelector.type) {
                case "REGEX":
                    targetView = findViewByRegex(containerView, clientElementSelector);
                    break;
                case "CONTAINS":
                    ArrayList<View> allViewsWithText = new ArrayList<>();
                    // CONTAINS returns straight from this case and accepts any view type the
                    // framework reports, not only TextViews.
                    containerView.findViewsWithText(allViewsWithText, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    if(allViewsWithText.size() > 0) {
                        return allViewsWithText.get(0);
                    } else {
                        return null;
                    }
                case "EQUALS":
                    ArrayList<View> matchingTextViews = new ArrayList<>();
                    containerView.findViewsWithText(matchingTextViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    // The loop never stops early, so with several equal texts the last match in
                    // traversal order is chosen.
                    for (final View gotByText : matchingTextViews) {
                        if (gotByText instanceof TextView) {
                            TextView tv = (TextView) gotByText;
                            // Both sides are lower-cased with the default locale, so "Buy Now"
                            // equals "buy now".
                            if (Objects.equals(tv.getText().toString().toLowerCase(), clientElementSelector.text.toLowerCase())) {
                                targetView = gotByText;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            return targetView;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    // Performs a Depth First Search on the view to find a view that matches the regex
    public static View findViewByRegex(View view, ClientElementSelector clientElementSelector) {
        if (view == null) {
            return null;
        }

        // If the current view has matching text, return it
        if(view instanceof TextView) {
            TextView tv = (TextView) view;
            String viewText = tv.getText().toString();
            Pattern pattern = Pattern.compile(clientElementSelector.text);
            Matcher matcher = pattern.matcher(viewText);
            if (matcher.find()) {
                return view;
            }
        }

        // If the current view is a ViewGroup, iterate over all its children
        if(view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            View targetView;
            for (int i = 0; i < parent.getChildCount(); i++) {
                targetView = findViewByRegex(parent.getChildAt(i), clientElementSelector);
                if (targetView != null) {
                    return targetView;
                }
            }
        }

        return null;
    }

    /**
     * Recurses one parent per level: level 2 from a TextView inside a LinearLayout inside a
     * FrameLayout returns the FrameLayout. A root view's parent is not a View, so climbing beyond
     * it yields null.
     */
    public static View getNthParent(View view, int level) {
        if (view == null) {
            return null;
        }

        if (level < 0) {
            return null;
        } else if (level == 0) {
            return view;
        }

        try {
            ViewParent p = view.getParent();
            if (!(p instanceof View)) {
                return null;
            }
            return getNthParent((View) p, level - 1);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Pre-order search that needs a non-null container. A view with the id that is not visible to
     * the user does not end the search; its children and later siblings are still tried. If the
     * accessibility query throws, the view counts as not visible.
     */
    public static View findVisibleViewById(View container, int id) {
        if (container.getId() == id) {
            boolean isVisible = false;

            try {
                // The node comes from the framework's pool and is handed back with recycle once
                // the visibility flag has been read.
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                container.onInitializeAccessibilityNodeInfo(info);
                isVisible = info.isVisibleToUser();
                info.recycle();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            if (isVisible) {
                return container;
            }
        }

        if (container instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) container;
            View targetView;
            for (int i = 0; i < parent.getChildCount(); i++) {
                targetView = findVisibleViewById(parent.getChildAt(i), id);
                if (targetView != null) {
                    return targetView;
                }
            }
        }

        return null;
    }

    /**
     * Hands the message to every registered InitCallback and then clears the list, so a later
     * success or failure does not reach the same callbacks again.
     */
    public static void notifyInitFailure(String errorMessage) {
        try {
            for (InitCallback cb : Plotline.getInstance().getInitCallbacks()) {
                cb.onFailure(errorMessage);
            }

            Plotline.getInstance().clearCallBacks();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Resource id of the view_tag_native_id tag key, looked up once from the first view passed in
     * and then reused for every later view; a failed lookup stores 0, so it is not retried.
     */
    public static Integer rnNativeId = null;
    /**
     * Returns the String kept as a keyed tag under that id, or null when the tag is absent or
     * holds another type.
     */
    public static String getRnNativeId(View view) {
        if (rnNativeId == null) {
            try {
                rnNativeId = view.getResources().getIdentifier("view_tag_native_id", "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + rnNativeId);
            } catch (Exception e) {
                DebugHelper.logException(e);
                rnNativeId = 0;
            }
        }
        if (rnNativeId != null) {
            final Object nativeId = view.getTag(rnNativeId);
            if (nativeId instanceof String) {
                return nativeId.toString();
            }
        }

        return null;
    }

    /**
     * Pre-order search returning the first view whose identifier equals nativeId. With
     * dialog-window rendering the identifier is getElementIdentifier's (string tag first, then
     * nativeId in React Native mode); otherwise only the nativeId tag is compared. A null setting
     * counts as false.
     */
    public static View findViewByNativeId(View view, String nativeId) {
        String viewId;
        if (Boolean.TRUE.equals(Plotline.getInstance().getShouldRenderInDialogWindow())) {
            viewId = getElementIdentifier(view);
        } else {
            viewId = getRnNativeId(view);
        }

        // Match the nativeId (not null) & viewId
        if (viewId != null && viewId.equals(nativeId)) {
            return view;
        }

        // Look for children with the same id
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            View targetView;
            for (int i = 0; i < parent.getChildCount(); i++) {
                targetView = findViewByNativeId(parent.getChildAt(i), nativeId);
                if (targetView != null) {
                    return targetView;
                }
            }
        }

        return null;
    }

    public static void trackEvent(String eventName, JSONObject properties, JSONObject labels) {
        // A null context is passed on to sendEventData.
        trackEventWithContext(eventName, properties, labels, null);
    }

    /**
     * Tracks an event and sends its data from the main thread.
     *
     * @param eventName     The name of the event
     * @param properties    The properties of the event
     * @param labels        JSONObject containing the labels (follows the format: {"labelName": "someValue", ...})
     * @param context       The context passed along with the event data
     */
    public static void trackEventWithContext(String eventName, JSONObject properties, JSONObject labels, final Context context) {
        Plotline.track(eventName, properties);
        try {
            // Whole seconds: 1234567 ms becomes 1234.
            long currentTimeInSeconds = System.currentTimeMillis() / 1000;
            if (properties == null) {
                properties = new JSONObject();
            }
            properties.put("timestamp", currentTimeInSeconds);

            properties.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
            properties.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());

            if (labels != null) {
                for (Iterator<String> labelKeys = labels.keys(); labelKeys.hasNext(); ) {
                    String key = labelKeys.next();
                    properties.put(key, labels.get(key));
                }
            }

            // Send the event data from the main thread
            final JSONObject final_properties = properties;
            // sendEventData runs later on the main thread, outside this try block, so its
            // exceptions are not caught here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Plotline.getInstance().sendEventData(eventName, final_properties, context);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The try wraps the whole loop, so a JSONException from one entry drops that entry and every
     * one after it. A null value removes its key rather than storing it, per org.json's put.
     */
    public static JSONObject mapToJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return jsonObject;
    }

    public static Map<String, String> jsonStringToMap(String jsonStr) {
        // Every single quote becomes a double quote before parsing, so {'a':'b'} reads like
        // {"a":"b"}. Malformed input makes Gson throw to the caller.
        jsonStr = jsonStr.replace("'", "\"");
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return gson.fromJson(jsonStr, type);
    }

    // Copies the properties into a new JSONObject, skipping values longer than 300 characters
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) {
            return null;
        }

        try {
            JSONObject newProperties = new JSONObject();
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // If the property is too big, skip it.
                try {
                    if (properties.getString(key).length() > 300) {
                        continue;
                    }
                    newProperties.put(key, properties.get(key));
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            return newProperties;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return new JSONObject();
        }
    }

    /**
     * Each key must map to an array; a key with any other value is logged and left out of the
     * result.
     */
    public static HashMap<String, Set<String>> jsonToStringSetMap(JSONObject eventAttributes) {
        HashMap<String, Set<String>> stringSetHashMap = new HashMap<>();
        for (Iterator<String> keys = eventAttributes.keys(); keys.hasNext(); ) {
            String key = keys.next();

            try {
                stringSetHashMap.put(key, jsonToStringSet(eventAttributes.getJSONArray(key)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return stringSetHashMap;
    }

    /**
     * Keys from source overwrite the same keys in target, and target itself is modified and
     * returned; on an error the keys copied so far stay in target.
     */
    public static JSONObject mergeJson(JSONObject target, JSONObject source) {
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            return target;
        }
        return target;
    }

    /**
     * Keys already in the target get the union in their existing set, which is changed in place;
     * new keys get a copy of the source set, so later changes to the source do not reach the
     * target. Target {a:[1]} merged with {a:[2], b:[3]} becomes {a:[1,2], b:[3]}.
     */
    public static void mergeStringSetMaps(Map<String, Set<String>> targetMap, Map<String, Set<String>> sourceMap) {
        for (Map.Entry<String, Set<String>> sourceEntry : sourceMap.entrySet()) {
            String sourceKey = sourceEntry.getKey();
            Set<String> sourceValue = sourceEntry.getValue();

            if (targetMap.containsKey(sourceKey)) {
                Set<String> targetValue = targetMap.get(sourceKey);
                targetValue.addAll(sourceValue);
            } else {
                targetMap.put(sourceKey, new HashSet<>(sourceValue));
            }
        }
    }

    /**
     * Returns descendants in pre-order, each child followed by its own descendants. Every child is
     * added whatever its state, but the recursive call only descends into children that are
     * visible and have a view.
     */
    public static List<Fragment> getChildFragments(Fragment fragment) {
        // Check for null parent fragment here so we don't need to check in recursive call
        // Check for visibility to avoid traversing unnecessary fragments
        List<Fragment> fragments = new ArrayList<>();
        if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
            if (fragment.getChildFragmentManager() == null) {
                return new ArrayList<>();
            }
            for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                fragments.add(childFragment);
                fragments.addAll(getChildFragments(childFragment));
            }
        }
        return fragments;
    }

    /**
     * With overlap detection off, the instance's current list is returned directly; otherwise each
     * current fragment is followed by its descendants, and an exception stops the walk, leaving
     * the list built so far.
     */
    public static List<Fragment> getAllFragments() {
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }
        List<Fragment> fragments = new ArrayList<>();
        try {
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                fragments.add(fragment);
                fragments.addAll(getChildFragments(fragment));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fragments;
    }

    /**
     * Keeps the parent-before-child order of getAllFragments, which isOverlappedByFragment reads
     * from the end, treating later entries as lying on top. Entries are named by simple class
     * name, so two instances of one fragment class share a name.
     */
    public static List<Pair<String, RectF>> captureFragmentRects() {
        List<Fragment> fragments = PlotlineUtils.getAllFragments();
        List<Pair<String, RectF>> positionedFragments = new ArrayList<>();

        for (Fragment fragment : fragments) {
            try {
                // Fragments whose view is not attached to a window are left out, and a failure for
                // one fragment skips only that fragment.
                if (fragment.isVisible() && (fragment.getView() != null & fragment.getView().getWindowToken() != null)) {
                    String fragmentName = fragment.getClass().getSimpleName();
                    RectF rect = DensityUtils.getViewRect(fragment.getView());
                    positionedFragments.add(new Pair<>(fragmentName, rect));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        if (Plotline.getInstance().getShouldEnableDebug()) {
            DebugHelper.log("[Overlapping Fragment] Fragments Captured: " + positionedFragments);
        }

        return positionedFragments;
    }

    /**
     * Scans from the last rect to the first, and the first one the target intersects decides: its
     * own fragment name gives false, any other gives true. With [Home, Sheet] and an anchor
     * touching both, Sheet is checked first, so the result is true; touching only Home gives
     * false; touching none gives false. RectF.intersects is strict, so shared edges do not count.
     */
    public static boolean isOverlappedByFragment(final View targetView, final String targetFragmentId, List<Pair<String, RectF>> positionedFragments) {
        DebugHelper.log("[Overlapping Fragment] Checking for Overlapping Fragment for " + targetFragmentId);

        if (targetView == null || targetFragmentId == null || positionedFragments == null) {
            DebugHelper.log("[Overlapping Fragment] View or fragmentId or fragmentRects is null");
            return false;
        }

        RectF targetRectView = DensityUtils.getViewRect(targetView);

        for (int i = positionedFragments.size() - 1; i >= 0; i--) {
            Pair<String, RectF> p = positionedFragments.get(i);

            if (!RectF.intersects(targetRectView, p.second)) {
                continue;
            }

            if (targetFragmentId.equals(p.first)) {
                DebugHelper.log("[Overlapping Fragment] Same Fragment Found: " + p.first + " with position " + p.second);
                return false;

            } else {
                DebugHelper.log("[Overlapping Fragment] Overlapping Fragment Found: " + p.first + " with position " + p.second);
                return true;
            }
        }
        return false;
    }

    public static boolean isAnchorCovered(View anchor) {
        if (anchor == null) return false;
        RectF rect = DensityUtils.getViewRect(anchor);
        return hasCoveringSibling(anchor, rect);
    }

    /**
     * Climbs from the anchor through each ancestor, testing the siblings of the current branch
     * that are drawn above it against the same anchor rect. A sibling at a higher child index
     * counts as above; on Lollipop and later, differing Z values decide instead, so a sibling at
     * index 0 with Z 8 sits above a branch with Z 0. The climb stops at the root, whose parent is
     * not a ViewGroup.
     */
    public static boolean hasCoveringSibling(View anchor, RectF anchorRect) {
        if (anchor == null || anchor.getWindowToken() == null || anchorRect == null) {
            return false;
        }
        // An anchor with no area, such as one not yet laid out, counts as uncovered.
        if (anchorRect.width() <= 0 || anchorRect.height() <= 0) {
            return false;
        }

        try {
            View currentView = anchor;
            ViewParent p = currentView.getParent();

            while (p instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) p;
                int anchorIndex = parent.indexOfChild(currentView);

                for (int i = 0; i < parent.getChildCount(); i++) {
                    View sibling = parent.getChildAt(i);
                    if (sibling == currentView) {
                        continue;
                    }

                    // Children with a higher index are drawn later, and so on top, when Z values
                    // match.
                    boolean isHigherZ = i > anchorIndex;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (sibling.getZ() != currentView.getZ()) {
                            isHigherZ = sibling.getZ() > currentView.getZ();
                        }
                    }

                    if (isHigherZ) {
                        if (isViewCovering(sibling, anchorRect)) {
                            return true;
                        }
                    }
                }

                currentView = parent;
                p = currentView.getParent();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * For an anchor known only as a rectangle: finds the first visible Compose host in the decor
     * tree whose rect fully contains it, then asks whether anything is stacked above that host.
     * Returns false when no Compose host contains the rect.
     */
    public static boolean isCoveredInActivity(final Activity activity, RectF anchorRect) {
        if (activity == null || anchorRect == null) return false;

        if (anchorRect.width() <= 0 || anchorRect.height() <= 0) return false;

        try {
            View decorView = null;
            if (activity.getWindow() != null) {
                decorView = activity.getWindow().getDecorView();
            }
            if (!(decorView instanceof ViewGroup)) return false;

            View coveringView = findCoveringView((ViewGroup) decorView, anchorRect);
            if (coveringView == null) return false;

            return hasCoveringSibling(coveringView, anchorRect);
        } catch(Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * Pre-order, so an outer Compose view containing the rect is found before any nested one;
     * children that are not VISIBLE are skipped together with their subtrees. RectF.contains
     * counts shared edges as inside.
     */
    public static View findCoveringView(ViewGroup group, RectF anchorRect) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;

            if (isComposeView(child)) {
                RectF rect = DensityUtils.getViewRect(child);
                if (rect.contains(anchorRect)) {
                    return child;
                }
            }

            if (child instanceof ViewGroup) {
                View found = findCoveringView((ViewGroup) child, anchorRect);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Rejects candidates that are not VISIBLE, nearly transparent (alpha below 0.1, e.g. 0.05
     * during a fade), from this SDK's own package, or of zero size, then tests coverage. When
     * neither threshold fires, the children are tried, so a see-through container does not count
     * but an opaque child inside it can.
     */
    public static boolean isViewCovering(View candidate, RectF anchorRect) {
        if (candidate == null || candidate.getVisibility() != View.VISIBLE) return false;
        if (candidate.getAlpha() < 0.1f) return false;

        // Keeps the SDK's own overlays from counting as covering the anchor they point at.
        if (candidate.getClass().getName().startsWith("so.plotline")) return false;

        if (candidate.getWidth() == 0 || candidate.getHeight() == 0) return false;

        RectF candidateRect = DensityUtils.getViewRect(candidate);

        RectF intersection = new RectF();
        // setIntersect returns false when the rects do not overlap, with touching edges treated as
        // no overlap.
        if (!intersection.setIntersect(candidateRect, anchorRect)) return false;

        float anchorArea = anchorRect.width() * anchorRect.height();
        float intersectionArea = intersection.width() * intersection.height();
        // Fraction of the anchor's area hidden; a 100x100 anchor overlapped by a 60x100 region
        // gives 0.6, enough for an opaque view but under the 0.9 needed for Compose or self-drawn
        // surfaces. hasCoveringSibling, the only caller, returns early unless the anchor's width and
        // height are above 0, so the division has a non-zero divisor.
        float coverageFraction = intersectionArea / anchorArea;

        if (coverageFraction >= 0.5f && isOpaque(candidate)) {
            DebugHelper.log("[Occlusion] " + candidate.getClass().getName() + " covers anchor, fraction: " + coverageFraction);
            return true;
        }

        // Compose and self-drawn surfaces only count when they cover at least 90% of the anchor
        if (coverageFraction >= 0.9f && Plotline.getInstance().getShouldDetectComposeOverlays() && (isComposeView(candidate) || isSelfDrawnSurface(candidate))) {
            DebugHelper.log("[Occlusion] self-drawn surface " + candidate.getClass().getName() + " covers anchor, fraction: " + coverageFraction);
            return true;
        }

        // Same rules applied to each child against the unchanged anchor rect.
        if (candidate instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) candidate;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isViewCovering(group.getChildAt(i), anchorRect)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares superclass names rather than types, so no compile-time dependency on Compose is
     * needed and subclasses of either host class also match; any failure during the walk gives
     * false.
     */
    public static boolean isComposeView(View view) {
        try {
            Class<?> current = view.getClass();
            while (current != null) {
                String name = current.getName();
                if (name.equals("androidx.compose.ui.platform.AbstractComposeView")) return true;
                if (name.equals("androidx.compose.ui.platform.AndroidComposeView")) return true;
                current = current.getSuperclass();
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /**
     * A ViewGroup with children never qualifies. A leaf view or empty group qualifies when any
     * class from its own up to, but not including, View and ViewGroup declares a draw method.
     * Framework widgets that declare onDraw, such as TextView, therefore count as well. The answer
     * is cached per concrete class.
     */
    public static boolean isSelfDrawnSurface(View view) {
        if (view == null) return false;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) return false;

        Class<?> viewClass = view.getClass();

        Boolean cached = drawOverrideCache.get(viewClass);
        if (cached != null) return cached;

        boolean selfDrawn = false;
        Class<?> current = viewClass;
        // View and ViewGroup themselves are not checked; a reflection failure ends the walk with
        // whatever has been found so far.
        while (current != null && current != android.view.View.class && current != android.view.ViewGroup.class) {
            try {
                if (hasDrawOverride(current)) {
                    selfDrawn = true;
                    break;
                }
            } catch (Throwable t) {
                break;
            }
            current = current.getSuperclass();
        }

        drawOverrideCache.put(viewClass, selfDrawn);
        return selfDrawn;
    }

    /**
     * getDeclaredMethod only sees methods the exact class declares, at any visibility, not
     * inherited ones; a missing method throws and the next name is tried.
     */
    public static boolean hasDrawOverride(Class<?> clazz) {
        for (String name : new String[]{"onDraw", "dispatchDraw", "draw"}) {
            try {
                clazz.getDeclaredMethod(name, android.graphics.Canvas.class);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * WebView, SurfaceView and TextureView count as opaque whatever their background. Other views
     * are judged only when the framework is "NATIVE"; there a colour or gradient fill with alpha
     * of at least 128 of 255 counts, so alpha 0x80 is opaque and 0x7F is not. A gradient without a
     * single fill colour, or any other drawable, counts only when getOpacity reports OPAQUE.
     */
    public static boolean isOpaque(View view) {
        if (view instanceof android.webkit.WebView) return true;

        if (view instanceof android.view.SurfaceView) return true;

        if (view instanceof android.view.TextureView) return true;

        if (!Plotline.getInstance().getFramework().equals("NATIVE")) return false;

        android.graphics.drawable.Drawable bg = view.getBackground();
        if (bg == null) return false;

        if (bg instanceof android.graphics.drawable.ColorDrawable) {
            return android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) bg).getColor()) >= 128;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && bg instanceof android.graphics.drawable.GradientDrawable) {
            android.content.res.ColorStateList fillColor = ((android.graphics.drawable.GradientDrawable) bg).getColor();
            if (fillColor != null) {
                return android.graphics.Color.alpha(fillColor.getDefaultColor()) >= 128;
            }
        }

        return bg.getOpacity() == android.graphics.PixelFormat.OPAQUE;
    }

    /**
     * Builds an outlined variant on a clone so the caller's style stays untouched: the text takes
     * the style's color, the fill is cleared to a fully transparent ARGB value, and a border of
     * width 1 uses that same color.
     */
    public static void renderStyledText(Context context, FlowScreen stepLayout, TextStyle textStyle, TextView tw, String text, Boolean shouldHideBeforeLoading) {
        TextStyle textStyleCopy = textStyle.clone();
        textStyleCopy.textColor = textStyle.color;
        textStyleCopy.color = "#00000000";
        textStyleCopy.borderColor = textStyle.color;
        textStyleCopy.borderWidth = 1;

        FlowViewBuilder.renderText(context, stepLayout, textStyleCopy, tw, text, shouldHideBeforeLoading);
    }

    /**
     * Draws the outlined text first, then over 600 ms fills the background from transparent to the
     * style's color while the text color moves from that color to textColor, ending as a filled
     * shape. Both strings go through Color.parseColor, which throws IllegalArgumentException on an
     * unparsable value.
     */
    public static void renderTextWithAnimation(Context c, FlowScreen stepLayout, TextStyle textStyle, TextView tw, String text) {
        renderStyledText(c, stepLayout, textStyle, tw, text, false);
        int textOnColor = Color.parseColor(textStyle.color);
        int textOffColor = Color.parseColor(textStyle.textColor);
        int transitionDuration = 600; // ms

        GradientDrawable bgShape;
        // Reusing the background renderText set keeps its border and corners; a new drawable is
        // made only when the background is of another type.
        if (tw.getBackground() instanceof GradientDrawable) {
            bgShape = (GradientDrawable) tw.getBackground();
        } else {
            bgShape = new GradientDrawable();
            bgShape.setCornerRadius(textStyle.cornerRadius);
            tw.setBackground(bgShape);
        }

        ValueAnimator bgColorAnimation = null;
        // ValueAnimator.ofArgb exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgColorAnimation = ValueAnimator.ofArgb(Color.TRANSPARENT, textOnColor);
        }
        if (bgColorAnimation != null) {
            bgColorAnimation.setDuration(transitionDuration);
            bgColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    bgShape.setColor((Integer) animator.getAnimatedValue());
                }
            });
        }

        ValueAnimator textColorAnimation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textColorAnimation = ValueAnimator.ofArgb(textOnColor, textOffColor);
        }
        if (textColorAnimation != null) {
            textColorAnimation.setDuration(transitionDuration);
            textColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tw.setTextColor((Integer) animation.getAnimatedValue());
                }
            });
        }

        AnimatorSet colorAnim = new AnimatorSet();
        colorAnim.playTogether(bgColorAnimation, textColorAnimation);
        colorAnim.start();
    }

    /**
     * -1 gives MATCH_PARENT, 0 and other negatives give WRAP_CONTENT, and a positive size becomes
     * pixels cut to whole numbers: 10.5 dp at density 2 gives 21 px, while 0.2 dp gives 0.4 and so
     * 0.
     */
    public static int convertDimension(double dimensionDp) {
        if (dimensionDp == -1) {
            return LinearLayout.LayoutParams.MATCH_PARENT;
        } else if (dimensionDp == 0) {
            // A size of 0 means wrap content
            //noinspection ResourceType
            return LinearLayout.LayoutParams.WRAP_CONTENT;
        } else if (dimensionDp > 0) {
            return (int) DensityUtils.dpToPx((float) dimensionDp);
        } else {
            //noinspection ResourceType
            return LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * A null list gives an empty set; duplicate ids collapse into one entry.
     */
    public static Set<String> collectStoryIds(List<StoryDetail> storyDetails) {
        Set<String> storyIds = new HashSet<>();
        if (storyDetails != null) {
            for (StoryDetail storyDetail : storyDetails) {
                storyIds.add(storyDetail.id);
            }
        }
        return storyIds;
    }

    /**
     * Applies the "groupableWidgets" array in memory before persisting it, so the flag is set and
     * a later loadGroupableWidgets will not replace it with the stored copy. A missing key passes
     * null on, which empties the in-memory widgets and stores an empty value that
     * loadGroupableWidgets treats as nothing saved.
     */
    public static void saveGroupableWidgets(Context ctx, JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            JSONArray groupableWidgets = json.optJSONArray("groupableWidgets");
            updateGroupableWidgets(groupableWidgets);
            persistGroupableWidgets(ctx, groupableWidgets);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void persistGroupableWidgets(Context ctx, JSONArray groupableWidgets) {
        if (ctx == null) {
            return;
        }

        try {
            // This key must match the one loadGroupableWidgets reads.
            String key = "plotlineGroupableWidgets";
            String toStore = groupableWidgets != null ? groupableWidgets.toString() : "";
            SettingsStore.put(ctx, key, toStore);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Double-checked loading: the unlocked check skips the lock once loaded, and the check under
     * the lock stops a second thread from loading again. The flag is set before reading, so an
     * empty or unparsable stored value still counts as loaded and is not retried; a null context
     * returns before the flag is set, so a later call with a context can still load.
     */
    public static void loadGroupableWidgets(Context ctx) {
        try {
            if (groupableWidgetsLoaded) {
                return;
            }
            if (ctx == null) {
                return;
            }

            synchronized (syncLock) {
                if (groupableWidgetsLoaded) {
                    return;
                }
                groupableWidgetsLoaded = true;

                String key = "plotlineGroupableWidgets";
                String json = SettingsStore.get(ctx, key, "");
                if (json == null || json.isEmpty()) {
                    return;
                }

                JSONArray groupableWidgets = new JSONArray(json);
                applyGroupableWidgets(groupableWidgets);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Note: Widgets with same ID should be overwritten with the new one.
    // In case of multiple widgets with the same ID, latest in the array overwrites previous.
    public static void updateGroupableWidgets(JSONArray arr) {
        try {
            synchronized (syncLock) {
                groupableWidgetsLoaded = true; // prevent lazy-load from overwriting fresh data
                applyGroupableWidgets(arr);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Builds a fresh id-to-widget map, skipping malformed entries and empty ids, then updates the
     * shared map in place: ids missing from the new data are removed first, then the new widgets
     * are put, replacing same ids. With current {a, b} and new [b', c], a is removed, b becomes b'
     * and c is added; the shared map object itself is kept, so holders of it see the change.
     */
    public static void applyGroupableWidgets(JSONArray arr) {
        try {
            HashMap<String, GroupableWidget> widgets = new HashMap<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject json = arr.optJSONObject(i);
                        if (json != null) {
                            GroupableWidget widget = new GroupableWidget(json);
                            if (!widget.id.isEmpty()) {
                                widgets.put(widget.id, widget);
                            }
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            ConcurrentHashMap<String, GroupableWidget> current = Plotline.getInstance().getGroupableWidgets();
            Iterator<Map.Entry<String, GroupableWidget>> it = current.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GroupableWidget> entry = it.next();
                if (!widgets.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            current.putAll(widgets);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Each half of the cycle lasts 800 ms, so one full up-and-back cycle takes 1.6 s. Detaching
     * the view cancels the animation and reattaching restarts it from the beginning.
     */
    public static void animateShake(final View view) {
        // Moves the view up 20 px and back again with no end while the view is on screen.
        final ValueAnimator anim = ValueAnimator.ofFloat(-20f, 0.0f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(800);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                view.setTranslationY(currentValue);
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                anim.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                anim.cancel();
            }
        });
        anim.start();
    }

    /**
     * Prefixes "PL-" and inserts '-' after every fourth character, drawing from 36 upper-case
     * letters and digits: length 10 gives 15 characters in the form PL-XXXX-XXXX-XX, and length 0
     * gives just the prefix.
     */
    public static String generateRandomId(int length) {
        final String VALID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder result = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        result.append("PL-");

        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 4 == 0) {
                result.append('-');
            }
            result.append(VALID_CHARACTERS.charAt(rnd.nextInt(VALID_CHARACTERS.length())));
        }

        return result.toString();
    }

    /**
     * Two nulls count as equal; one null never equals a non-null string.
     */
    public static boolean equalsNullSafe(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /**
     * Stamps every campaign with the current time as start and no end, replacing any earlier pair
     * for the same id; a null list or campaign is logged.
     */
    public static void recordLoadStarts(List<Campaign> eligibleEventCampaigns) {
        try {
            for (Campaign campaign : eligibleEventCampaigns) {
                final String id = campaign.id;
                Plotline.getInstance().getLoadTimeMap().put(id, new Pair<>(System.currentTimeMillis(), null));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Same stamp as recordLoadStarts for one campaign, but a failure logs only the exception's
     * message.
     */
    public static void recordLoadStart(String campaignId) {
        try {
            Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(System.currentTimeMillis(), null));
        }  catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    /**
     * Ignored when no start was recorded; otherwise keeps the start and sets the end to now, so a
     * later call moves the end forward.
     */
    public static void recordLoadEnd(String campaignId) {
        try {
            if(!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) return;

            Pair<Long, Long> previousValue = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(previousValue.first, System.currentTimeMillis()));
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns (time to present, time from start to now) and removes the entry, so a second call
     * returns null: start 1000, end 1400 and now 5000 give (400, 4000). Without a recorded end the
     * first value is null.
     */
    @Nullable
    public static Pair<Long, Long> computeLoadTimes(String campaignId) {
        try {
            if(!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)){
                return null;
            }

            Pair<Long, Long> loadPair = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            if (loadPair == null) return null;

            Long start = loadPair.first;
            Long end = loadPair.second;
            Long timeApiToDismiss = System.currentTimeMillis() - start;

            Long timeToPresent = null;
            if (end != null) {
                timeToPresent = end - start;
            }

            Plotline.getInstance().getLoadTimeMap().remove(campaignId);
            return new Pair<>(timeToPresent, timeApiToDismiss);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Only the first campaign in list order with an enabled modal is used; the modal is built,
     * prepared and shown on the main thread.
     */
    public static void showEligibleModal(List<Campaign> eligibleCampaigns) {
        ModalConfig firstTarget = null;

        for (Campaign campaign : eligibleCampaigns) {
            ModalConfig modalConfig = campaign.modalConfig;
            if (modalConfig != null && modalConfig.enabled) {
                firstTarget = modalConfig;
                break;
            }
        }

        if (firstTarget == null) {
            return;
        }

        final ModalConfig target = firstTarget;
        new Handler(Looper.getMainLooper()).post(() -> {
            ModalController modal = new ModalController(target);
            modal.prepare();
            InsightsHelper.getInstance().show(modal);
        });
    }

    /**
     * Expects the fragment's root view to be a ViewGroup and scans only its first child; a null
     * fragment, another root type or any error gives false.
     */
    public static boolean hasVisibleContent(DialogFragment fragment) {
        boolean empty;
        try {
            ViewGroup group = (ViewGroup) fragment.getView();
            if (group == null) {
                return false;
            }
            if (group.getChildCount() <= 0) {
                return false;
            }
            empty = ViewScanner.scan(group.getChildAt(0)).isEmpty();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
        return !empty;
    }

    /**
     * Memory figures in whole mebibytes, 1048576 bytes each.
     */
    public static class MemorySnapshot {
        public final long availableMb;
        public final long totalMb;

        public MemorySnapshot(long availableMb, long totalMb) {
            this.availableMb = availableMb;
            this.totalMb = totalMb;
        }
    }

    /**
     * Integer division truncates: 1,572,864,000 available bytes give 1500. Any failure, including
     * a null context, is logged and returns null.
     */
    @Nullable
    public static MemorySnapshot getMemorySnapshot(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(memInfo);

            long availableMb = memInfo.availMem / 1048576L;
            long totalMb = memInfo.totalMem / 1048576L;

            return new MemorySnapshot(availableMb, totalMb);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Depth-first search for the first screen whose layoutType equals screenName. A non-absolute
     * timer returns its value as is; an absolute one returns its value minus now, so one set 5000
     * ms ahead gives 5000. Among children only a positive delay ends the search, so a zero or
     * negative result lets later children be tried, and no positive match gives 0, as does any
     * exception.
     */
    public static long getLayoutDelay(FlowScreen layoutDetails, String screenName) {
        try {
            if(layoutDetails.layoutType.equals(screenName)) {
                if(!layoutDetails.timer.type.equals(TimerConfig.TYPE_ABSOLUTE)){
                    return layoutDetails.timer.value;
                }
                return layoutDetails.timer.value - System.currentTimeMillis();
            } else {
                for( FlowScreen child : layoutDetails.children) {
                    long delay = getLayoutDelay(child, screenName);
                    if(delay > 0) {
                        return delay;
                    }
                }
            }
            return 0;
        } catch(Exception e) {
            DebugHelper.logException(e);
            return 0;
        }
    }

    public static boolean isHighRamDevice() {
        // Strictly above 4000, so exactly 4000 is not counted as high.
        return Plotline.getInstance().getTotalRamInMB() > 4000;
    }

    /**
     * Field values are put as they are; per org.json's put, a null field removes its key, so it is
     * absent from that object. An entry that fails is logged and left out.
     */
    public static JSONArray eventsToJsonArray(List<EventEntity> events) {
        JSONArray arr = new JSONArray();
        for (EventEntity e : events) {
            try {
                JSONObject o = new JSONObject();
                o.put("eventName", e.eventName);
                o.put("count", e.count);
                o.put("firstUsed", e.firstUsed);
                o.put("lastUsed", e.lastUsed);
                o.put("timestamps", e.timestamps);
                o.put("properties", e.properties);
                arr.put(o);
            } catch (JSONException ex) {
                DebugHelper.logException(ex);
            }
        }
        return arr;
    }

    /**
     * Same pattern as eventsToJsonArray for name and value pairs.
     */
    public static JSONArray attributesToJsonArray(List<AttributeEntity> attrs) {
        JSONArray arr = new JSONArray();
        for (AttributeEntity att : attrs) {
            try {
                JSONObject o = new JSONObject();
                o.put("attributeName", att.attributeName);
                o.put("value", att.value);
                arr.put(o);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return arr;
    }

    /**
     * Normalizes a JSON value to text for comparison. A missing key throws JSONException to the
     * caller and JSONObject.NULL gives null. Numbers lose trailing zeros and exponents: 5.0 gives
     * "5", 1.50 gives "1.5", 1.0E10 gives "10000000000"; values BigDecimal cannot read, such as
     * NaN, fall back to toString. Other values go through String.valueOf, so true gives "true".
     */
    @Nullable
    public static String getStringValue(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);

        if (value == null || value == JSONObject.NULL) {
            return null;
        }

        if (value instanceof Number) {
            try {
                BigDecimal bd = new BigDecimal(value.toString());
                return bd.stripTrailingZeros().toPlainString();
            } catch (Exception ex) {
                return value.toString();
            }
        }

        return String.valueOf(value);
    }

    /**
     * The condition rules of widgets and campaigns. A condition is {"type": "ATTRIBUTE" or
     * "PROPERTY", "key", "operator", "value"}: an attribute is read from the given attributes,
     * else from the stored ones; a property from the given event properties. All conditions must
     * hold, or any one when conditionParams has "operator": "OR". No conditions always hold.
     */
    public static boolean evaluateConditions(JSONArray conditions, JSONObject conditionParams, JSONObject properties, JSONObject attributes) {
        if (conditions == null || conditions.length() == 0) {
            return true;
        }
        // In OR mode the first holding condition returns true; otherwise the first failing one
        // returns false; reaching the end means none hit the deciding outcome. OR with [false,
        // true] returns true at the second entry, and AND with [true, false] returns false there.
        // A null entry evaluates as false.
        boolean any = conditionParams != null && "OR".equals(conditionParams.optString("operator"));
        for (int i = 0; i < conditions.length(); i++) {
            boolean holds = evaluateCondition(conditions.optJSONObject(i), properties, attributes);
            if (holds == any) {
                return any;
            }
        }
        return !any;
    }

    /**
     * Any type other than "PROPERTY" is read as an attribute. An attribute falls back to the
     * stored table only when the key is absent from the given attributes, and that lookup runs on
     * the calling thread. A missing "key" is read as the empty key.
     */
    public static boolean evaluateCondition(JSONObject condition, JSONObject properties, JSONObject attributes) {
        if (condition == null) {
            return false;
        }
        try {
            String key = condition.optString("key");
            String actual = null;
            if ("PROPERTY".equals(condition.optString("type"))) {
                if (properties != null && properties.has(key)) {
                    actual = getStringValue(properties, key);
                }
            } else if (attributes != null && attributes.has(key)) {
                actual = getStringValue(attributes, key);
            } else if (Plotline.getInstance().getDb() != null) {
                AttributeEntity row = Plotline.getInstance().getDb().getAttributeDao().getAttribute(key);
                actual = row != null ? row.value : null;
            }
            // The operator defaults to EQUALS; EXISTS needs only that a value was found, and every
            // other operator fails when none was.
            String operator = condition.optString("operator", "EQUALS");
            if (operator.equals("EXISTS")) {
                return actual != null;
            }
            if (actual == null) {
                return false;
            }
            // Without a "value", the expected text is empty, so CONTAINS holds for any value and
            // the numeric operators throw NumberFormatException, which is logged and gives false.
            String expected = condition.has("value") ? getStringValue(condition, "value") : "";
            switch (operator) {
                case "EQUALS":
                    // Both sides come through getStringValue, so a stored 5 and an expected 5.0
                    // are equal.
                    return actual.equals(expected);
                case "NOT_EQUALS":
                    return !actual.equals(expected);
                case "CONTAINS":
                    return actual.contains(expected);
                case "GREATER_THAN":
                    // Compared as numbers, not text: actual "10" against expected "9" holds,
                    // although "10" sorts before "9" as a string; a non-numeric side throws and
                    // gives false.
                    return Double.parseDouble(actual) > Double.parseDouble(expected);
                case "LESS_THAN":
                    return Double.parseDouble(actual) < Double.parseDouble(expected);
                default:
                    return false;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }
}
