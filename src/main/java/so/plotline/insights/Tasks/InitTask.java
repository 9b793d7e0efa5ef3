/*
 * Starts the SDK: the constructor runs on the calling thread and does several things in turn. It
 * reads app and device details, saves the API key, endpoint and version to settings, tracks an
 * app-update event when the stored version code is lower, and installs a feature flag store.
 * doInBackground sets the key and default attributes, then gets a config. On high-RAM devices a
 * fresh cached config is used; otherwise the config is fetched over the network and applied in its
 * callback. applyConfig copies each config key into the Plotline singleton and related managers.
 * It then marks the SDK initialized, tracks app open, runs init callbacks and replays events and
 * attributes queued before initialization.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Database.FeatureFlagsTask;
import so.plotline.insights.Database.ClearDataTask;
import so.plotline.insights.Database.CachedConfig;
import so.plotline.insights.Database.ConfigStore;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.InsightsHelper;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.SessionReplay.MaskedViewType;

/**
 * Runs setup work as an AsyncTask; the public fields are filled by the constructor and read later
 * by doInBackground.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {
    /**
     * Assigned after the constructor's try block, so the key and user id are kept even when
     * reading package info or settings throws.
     */
    public String apiKey;
    public String userId;
    /**
     * Application context, kept so the task does not hold on to the Activity or other short-lived
     * context passed in.
     */
    public Context appContext;
    /**
     * These start as empty strings, so if the constructor's try block fails part way, the fields
     * not yet read reach setDefaultAttributes as "".
     */
    public String appVersion = "";
    public String appVersionCode = "";
    public String sdkVersion = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";

    /**
     * Collects version, SDK level and device model and manufacturer, saves settings and checks for
     * an app update; any exception is logged and the remaining steps in the try are skipped.
     */
    @SuppressLint("HardwareIds")
    public InitTask(Context context, String apiKey, String userId) {
        appContext = context.getApplicationContext();
        try {
            // High-RAM devices open the database here so doInBackground can read the cached
            // config; other devices open it only after a network fetch succeeds.
            if (PlotlineUtils.isHighRamDevice()) {
                Plotline.getInstance().initializeDb(context);
            }

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

            SettingsStore.put(context, "apiKey", apiKey);
            SettingsStore.put(context, "endpoint", Plotline.getInstance().getEndpoint());
            SettingsStore.put(context, "appVersion", appVersion);
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The version code is stored as a string and parsed back below when comparing against
            // the value saved on an earlier launch.
            appVersionCode = String.valueOf(packageInfo.versionCode);
            String newVersionCode = appVersionCode;

            // Check and track app update
            String oldVersionCode = SettingsStore.get(context, "appVersionCode", "");
            // An empty stored value means no earlier code was saved, for example on a first
            // launch, so no update event is sent.
            if(!oldVersionCode.isEmpty()) {
                // Integer.valueOf throws on a non-numeric stored string; the outer catch then
                // skips saving the new code and creating the feature flag store.
                int ovc = Integer.valueOf(oldVersionCode);
                int nvc = Integer.valueOf(newVersionCode);
                // Only an increase counts as an update. Example: stored "41" and current "42"
                // track oldVersion "41" as a string and currentVersion 42 as an int; a stored "0"
                // or an equal or lower code sends nothing.
                if(ovc != 0 && nvc > ovc) {
                    JSONObject properties = new JSONObject();
                    properties.put("oldVersion", oldVersionCode);
                    properties.put("currentVersion", nvc);
                    Plotline.track("Default: App Updated", properties);
                }
            }
            // Saved only after the comparison, so the next launch compares against this launch's
            // code.
            SettingsStore.put(context, "appVersionCode", newVersionCode);
            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(appContext));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Sets the API key and default device attributes before any config is applied, so calls
        // made while applying the config can use them.
        Plotline.getInstance().setApiKey(apiKey);
        Plotline.getInstance().setDefaultAttributes(appVersion, sdkVersion, appVersionCode, deviceModel, deviceManufacturer);

        JSONObject cachedConfig = null;
        // The cache is consulted only on high-RAM devices, the same ones whose database was opened
        // in the constructor.
        if (PlotlineUtils.isHighRamDevice()) {
            cachedConfig = getCachedConfig();
        }
        if (cachedConfig != null) {
            applyConfig(cachedConfig);
        } else {
            // The fetch result is applied in the callback; doInBackground returns right away and
            // does not wait for it.
            ClickTracker.fetchConfig(data -> {
                // Low-RAM devices open the database only here, once a config has arrived, matching
                // the skip in the constructor.
                if (!PlotlineUtils.isHighRamDevice()) {
                    Plotline.getInstance().initializeDb(appContext);
                }
                applyConfig(data);
            });
        }

        return null;
    }

    /**
     * Returns the cached config only while it is fresh, and null when nothing is cached, maxAge or
     * fetchedAt is missing, the entry has expired, or parsing fails.
     */
    public final JSONObject getCachedConfig() {
        try {
            CachedConfig cached = ConfigStore.getConfig();
            if (cached == null) return null;
            Long maxAge = cached.maxAge;
            Long fetchedAt = cached.fetchedAt;
            if (maxAge == null || fetchedAt == null) return null;
            // Age is measured with currentTimeMillis, in milliseconds. Example: fetchedAt 1000 and
            // maxAge 60000 at time 62000 gives 61000 > 60000, so the cache is rejected; at time
            // 61000 the difference equals maxAge and the cache is used.
            if (System.currentTimeMillis() - fetchedAt > maxAge) return null;
            return new JSONObject(cached.configJson);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * The whole method runs in one outer try. events, attributes, studies and compositeCodeEvents
     * are read with getJSONArray, so if any is missing, everything after it is skipped, including
     * setInitialized. Most other keys are guarded by has().
     */
    public final void applyConfig(JSONObject data) {
        try {
            JSONArray events = new JSONArray();
            JSONArray attributes = new JSONArray();
            JSONArray studies = new JSONArray();
            JSONObject pageCaptureUsers = new JSONObject();
            JSONArray journeys = new JSONArray();
            JSONArray flows = new JSONArray();
            JSONArray serverEvents = new JSONArray();
            JSONArray res = new JSONArray();

            ArrayList<JSONObject> eventsInCode = new ArrayList<>();
            // Groups composite events by their code event name so each name maps to all entries
            // that refer to it.
            HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();

            events = data.getJSONArray("events");
            attributes = data.getJSONArray("attributes");
            studies = data.getJSONArray("studies");

            // Example: two entries whose codeEventName is "purchase" end up in one list under the
            // key "purchase".
            for (JSONObject compositeEvent : PlotlineUtils.jsonToObjectList(data.getJSONArray("compositeCodeEvents"))) {
                String codeEvent = compositeEvent.getString("codeEventName");
                if (!compositeCodeEventsMap.containsKey(codeEvent)) {
                    compositeCodeEventsMap.put(codeEvent, new ArrayList<JSONObject>());
                }
                compositeCodeEventsMap.get(codeEvent).add(compositeEvent);
            }

            if (data.has("shouldRegisterAttributesEvents")) {
                // Settings guarded by has() are changed only when the key is present; otherwise
                // the value set earlier is kept.
                Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));
            }

            if (data.has("shouldEnableFlows")) {
                Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));
            }

            // Store whether Flutter uses selective widget visibility (defaults to true)
            Plotline.getInstance().setFlutterSelectiveVisibility(data.optBoolean("flutterSelectiveVisibility", true));

            if (data.has("searchIntervalMillis")) {
                Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));
            }

            if (data.has("scrollIntervalMillis")) {
                Plotline.getInstance().setScrollIntervalMillis(data.getLong("scrollIntervalMillis"));
            }

            if (data.has("productColors")) {
                Plotline.setColor(data.getJSONObject("productColors"));
            }

            if (data.has("studyLandscapeWidth")) {
                int landscapeWidth = data.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(landscapeWidth);
            }

            // The journey store is cleared and reloaded with the new list. The decision task is
            // created only once, with a default interval of 10, so a later config with a different
            // interval does not replace an existing task.
            if (data.has("journeys")) {
                journeys = data.getJSONArray("journeys");
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().load(journeys);
                int decisionTaskInterval = 10;
                if (data.has("decisionTaskInterval")) {
                    decisionTaskInterval = data.getInt("decisionTaskInterval");
                }
                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionTask(decisionTaskInterval));
                }

            }

            if (data.has("flows")) {
                flows = data.getJSONArray("flows");
                Plotline.getInstance().getFlowStore().clear();
                Plotline.getInstance().getFlowStore().load(flows);
            }

            // Has its own try, so a bad pageCaptureUsers value is logged without stopping the rest
            // of the config.
            if (data.has("pageCaptureUsers")) {
                try {
                    Plotline.getInstance().setPageCaptureUsers(data.getJSONObject("pageCaptureUsers"));
                    // A listed user is a test user, with the listed value as its token.
                    pageCaptureUsers = data.getJSONObject("pageCaptureUsers");
                    // Test-user status depends on whether this user id is a key; optString gives
                    // "" as the token when it is not.
                    Plotline.getInstance().setIsTestUser(pageCaptureUsers.has(userId));
                    Plotline.getInstance().setTestUserToken(pageCaptureUsers.optString(userId));
                    // Page capture is updated on the main looper rather than on the thread
                    // applying the config.
                    new Handler(Looper.getMainLooper()).post(() -> InsightsHelper.updatePageCapture(userId));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("eventTimestampsLimit")) {
                // Because has() is checked first, the fallback of 50 applies only when the value
                // exists but is not a number.
                int eventTimestampsLimit = data.optInt("eventTimestampsLimit", 50);
                Plotline.getInstance().setEventTimestampsLimit(eventTimestampsLimit);
            }

            if (data.has("metricEventsType")) {
                String metricEventsType = data.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(metricEventsType);

                // Initialize the events batch uploader
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {
                    int maxEventsBatch = 100;
                    if (data.has("maxEventsBatch")) {
                       maxEventsBatch = data.getInt("maxEventsBatch");
                    }
                    int maxEventsWaitTime = 30;
                    if (data.has("maxEventsWaitTime")) {
                        maxEventsWaitTime = data.getInt("maxEventsWaitTime");
                    }
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }

                    // Store the selected events in Plotline
                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = data.optJSONArray("storedEvents");
                        JSONArray storedAttributes = data.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(PlotlineUtils.jsonToStringSet(storedEvents));
                        Plotline.getInstance().setStoredAttributes(PlotlineUtils.jsonToStringSet(storedAttributes));
                    }
                }
            }

            if (data.has("metricEvents")) {
                JSONArray metricEvents = data.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(PlotlineUtils.jsonToStringSet(metricEvents));
            }

            if (data.has("realtimeAttributes")) {
                JSONArray realtimeAttributes = data.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setsRealtimeAttributes(PlotlineUtils.jsonToStringSet(realtimeAttributes));
            }

            if (data.has("sessionLimit")) {
                // Because has() is checked first, the default of 0 applies only when sessionLimit
                // is present but not a number.
                int sessionLimit = data.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            if (data.has("minVideoAnalyticsDuration")) {
                Plotline.getInstance().setMinVideoAnalyticsDuration(data.getInt("minVideoAnalyticsDuration"));
            }

            if (data.has("widgets")) {
                JSONArray widgets = data.getJSONArray("widgets");
                boolean shouldReloadWidgets = data.optBoolean("shouldReloadWidgets", false);
                // Widgets are handed to a ClearDataTask on TaskExecutor, along with the reload
                // flag, which defaults to false.
                TaskExecutor.execute(new ClearDataTask(widgets, shouldReloadWidgets));
            }

            // As with the other has()-guarded flags, the optBoolean default applies only when the
            // key exists with a non-boolean value.
            if (data.has("shouldDetectOverlappingFragments")) {
                Plotline.setShouldDetectOverlappingFragments(data.optBoolean("shouldDetectOverlappingFragments", false));
            }

            if (data.has("shouldDetectOccludedViews")) {
                Plotline.setShouldDetectOccludedViews(data.optBoolean("shouldDetectOccludedViews", true));
            }

            if (data.has("shouldDetectComposeOverlays")) {
                Plotline.setShouldDetectComposeOverlays(data.optBoolean("shouldDetectComposeOverlays", true));
            }

            if (data.has("shouldRefreshDynamicWidgets")) {
                Plotline.getInstance().setShouldRefreshDynamicWidgets(data.optBoolean("shouldRefreshDynamicWidgets", true));
            }
            if (data.has("shouldDeferPreloadHeightReset")) {
                Plotline.getInstance().setShouldDeferPreloadHeightReset(data.optBoolean("shouldDeferPreloadHeightReset", true));
            }

            if (data.has("shouldCacheKmpWidgets")) {
                Plotline.getInstance().setShouldCacheKmpWidgets(appContext, data.optBoolean("shouldCacheKmpWidgets", true));
            }

            if (data.has("shouldPreserveWidgetHeightOnRebuild")) {
                Plotline.getInstance().setShouldPreserveWidgetHeightOnRebuild(data.optBoolean("shouldPreserveWidgetHeightOnRebuild", false));
            }

            if (data.has("shouldSetVisibleOnSameDimensions")) {
                Plotline.getInstance().setShouldSetVisibleOnSameDimensions(data.optBoolean("shouldSetVisibleOnSameDimensions", true));
            }

            if (data.has("shouldReportWidgetDimensionsOnImageLoad")) {
                Plotline.getInstance().setShouldReportWidgetDimensionsOnImageLoad(data.optBoolean("shouldReportWidgetDimensionsOnImageLoad", true));
            }

            if (data.has("shouldGateWidgetSaveOnVisibility")) {
                Plotline.getInstance().setShouldGateWidgetSaveOnVisibility(appContext, data.optBoolean("shouldGateWidgetSaveOnVisibility", false));
            }
            if (data.has("widgetVisibilityThreshold")) {
                Plotline.getInstance().setWidgetVisibilityThreshold(data.optDouble("widgetVisibilityThreshold", 0.5));
            }
            if (data.has("widgetVisibilityDurationMs")) {
                Plotline.getInstance().setWidgetVisibilityDurationMs(data.optLong("widgetVisibilityDurationMs", 500));
            }

            if (data.has("dynamicWidgetRefreshIntervalInMilliseconds")) {
                Plotline.getInstance().setDynamicWidgetRefreshIntervalInMilliseconds(data.optInt("dynamicWidgetRefreshIntervalInMilliseconds", 1000));
            }

            // Grouped widget scale factors
            if (data.has("groupedWidgetScaleFactors")) {
                // The map is emptied first, so orientations left out of the new config are
                // removed. Example: {"portrait":1.0,"landscape":0.8} leaves exactly those two
                // entries; a non-numeric value throws and ends applyConfig through the outer
                // catch.
                Plotline.getInstance().getGroupedWidgetScaleFactors().clear();
                JSONObject factorsJson = data.getJSONObject("groupedWidgetScaleFactors");
                Iterator<String> keys = factorsJson.keys();
                while (keys.hasNext()) {
                    String orientation = keys.next();
                    Plotline.getInstance().getGroupedWidgetScaleFactors().put(orientation, factorsJson.getDouble(orientation));
                }
            }

            // Called on every config, whether or not any widget keys are present.
            PlotlineUtils.saveGroupableWidgets(appContext, data);
            
            if (data.has("shouldAllowConcurrentTriggers")) {
                Plotline.getInstance().setShouldAllowConcurrentTriggers(data.optBoolean("shouldAllowConcurrentTriggers", false));
            }

            // Unlike the has()-guarded flags, this is set every time, so a missing key resets it
            // to true.
            boolean shouldRegisterActivityEvents = data.optBoolean("shouldRegisterActivityEvents", true);
            Plotline.getInstance().setShouldRegisterActivityEvents(shouldRegisterActivityEvents);
            
            if (data.has("shouldDisableReflectionForLegacyCheck")) {
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(data.optBoolean("shouldDisableReflectionForLegacyCheck", false));
            }

            if (data.has("featureFlags")) {
                JSONArray flags = data.getJSONArray("featureFlags");
                // Feature flags are handled by a FeatureFlagsTask on TaskExecutor rather than
                // inline.
                TaskExecutor.execute(new FeatureFlagsTask(appContext, flags));
            }

            // Recording starts only when enabled is true and sessionId is non-empty. Defaults:
            // maxSessionDuration 1800, screenshotInterval 1000, wifiOnly true. Errors are logged
            // inside this block and do not stop the rest of the config.
            if (data.has("sessionRecording")) {
                try {
                    JSONObject sr = data.getJSONObject("sessionRecording");
                    boolean srEnabled = sr.optBoolean("enabled", false);
                    String srSessionId = sr.optString("sessionId", "");
                    if (srEnabled && !srSessionId.isEmpty()) {
                        SessionReplayManager.Config srConfig = new SessionReplayManager.Config();
                        srConfig.enabled = true;
                        srConfig.sessionId = srSessionId;
                        srConfig.maxSessionDuration = sr.optLong("maxSessionDuration", 1800L);
                        srConfig.screenshotInterval = sr.optInt("screenshotInterval", 1000);
                        srConfig.wifiOnly = sr.optBoolean("wifiOnly", true);
                        if (sr.has("autoMaskedViews")) {
                            JSONArray amv = sr.getJSONArray("autoMaskedViews");
                            srConfig.autoMaskedViews = new HashSet<>();
                            for (int i = 0; i < amv.length(); i++) {
                                // Locale.ROOT makes the upper-casing independent of the device
                                // locale. Example: "text" becomes "TEXT" and must match a
                                // MaskedViewType constant name, or it is skipped.
                                String viewName = amv.getString(i).toUpperCase(Locale.ROOT);
                                try {
                                    srConfig.autoMaskedViews.add(MaskedViewType.valueOf(viewName));
                                } catch (IllegalArgumentException e) {
                                    // Unknown masked view types are ignored
                                }
                            }
                        }
                        if (sr.has("excludedPages")) {
                            JSONArray ep = sr.getJSONArray("excludedPages");
                            srConfig.excludedPages = new ArrayList<>();
                            for (int i = 0; i < ep.length(); i++) {
                                srConfig.excludedPages.add(ep.getString(i));
                            }
                        }
                        SessionReplayManager.getInstance().start(srConfig);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("enabledAnalyticsCodes")) {
                // The value is applied only when it is a JSON array; a key with any other type
                // leaves the earlier set unchanged.
                JSONArray jsonEnabledAnalytics = data.optJSONArray("enabledAnalyticsCodes");
                if (jsonEnabledAnalytics != null) {
                    Plotline.getInstance().setEnabledAnalyticsCodes(PlotlineUtils.jsonToStringSet(jsonEnabledAnalytics));
                }
            }

            try {
                // optJSONObject gives null when pushAmplification is missing. The config is passed
                // on in every case, and the amplifier is stopped when the config is not enabled.
                // Failures stay inside this try.
                PushAmplificationConfig pushConfig = PushAmplificationConfig.fromJson(data.optJSONObject("pushAmplification"));
                PushAmplifier.getInstance().setConfig(appContext, pushConfig);
                if (pushConfig.enabled) {
                    // When enabled, scheduling with the "init" argument comes before start.
                    PushAmplifier.getInstance().schedule(appContext, "init");
                    PushAmplifier.getInstance().start(appContext);
                } else {
                    PushAmplifier.getInstance().stop(appContext);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            // The core event, attribute, composite and study data are set just before the SDK is
            // marked initialized, after all settings above.
            Plotline.getInstance().setEvents(PlotlineUtils.jsonToStringSet(events));
            Plotline.getInstance().setAttributes(PlotlineUtils.jsonToStringSet(attributes));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);
            Plotline.getInstance().getStudyStore().clear();
            Plotline.getInstance().getStudyStore().load(studies);
            // Marked initialized before the empty identify, the app open event, the server events
            // and the replay of queued items below.
            Plotline.getInstance().setInitialized(true);
            Plotline.identify(new JSONObject());
            Plotline.track("Default: App Open");

            Log.d("Plotline", "Plotline SDK successfully initialized");

            // Send any server events
            if (data.has("serverEvents")) {
                try {
                    // Each entry needs eventName and a properties object; the first malformed
                    // entry throws and skips the entries after it.
                    JSONArray serverEventsArray = data.getJSONArray("serverEvents");
                    for (int i = 0; i < serverEventsArray.length(); i++) {
                        JSONObject serverEvent = serverEventsArray.getJSONObject(i);
                        Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            // Preload any resources
            if (data.has("res")) {
                try {
                    JSONArray assets = data.getJSONArray("res");
                    for (int i = 0; i < assets.length(); i++) {
                        // Each resource is preloaded one by one; any failure stops the remaining
                        // preloads but not the rest of initialization.
                        DensityUtils.preloadResource(assets.getString(i), appContext, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Call all initialization callbacks
            for (InitCallback init : Plotline.getInstance().getInitCallbacks()) {
                // Each callback has its own try, so a throwing callback does not stop the others;
                // the list is cleared once all have run.
                try {
                    init.onInitialized();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            Plotline.getInstance().clearCallBacks();

            // Trigger any pre-initialization events
            for (Pair<String, JSONObject> p : Plotline.getInstance().getPreInitEvents()) {
                // Queued events are replayed in list order, then the queue is cleared.
                Plotline.track(p.first, p.second);
            }
            Plotline.getInstance().clearPreInitEvents();
            // Queued attributes are sent in one identify call, and only when there is at least
            // one.
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            // Refreshed after the queued events and attributes have been sent.
            Plotline.getInstance().getIdentityManager().refresh(appContext);

            // Defaults to true, so the WebView is warmed up unless the config turns it off.
            if (data.optBoolean("shouldInitializeWebView", true)) {
                PlotlineUtils.warmUpWebView(appContext);
            }

            // These settings are always set, falling back to their defaults when missing. They are
            // applied after the app open event, the callbacks and the replay above have already
            // run.
            boolean shouldCheckAccessibilityNodeInfo = data.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);
            
            boolean shouldDisableFragmentExclusion = data.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);
            
            boolean shouldCaptureTopMostWindow = data.optBoolean("shouldCaptureTopMostWindow", true);
            Plotline.getInstance().setShouldCaptureTopMostWindow(shouldCaptureTopMostWindow);
            
            boolean shouldCaptureDialogWindow = data.optBoolean("shouldCaptureDialogWindow", true);
            Plotline.getInstance().setShouldCaptureDialogWindow(shouldCaptureDialogWindow);

            boolean shouldRenderInDialogWindow = data.optBoolean("shouldRenderInDialogWindow", true);
            Plotline.getInstance().setShouldRenderInDialogWindow(shouldRenderInDialogWindow);
            
            boolean shouldEnableDebugEvents = data.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            boolean shouldEnableImageFail = data.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFail);

            boolean shouldEnableSmoothBackdropTransition = data.optBoolean("shouldEnableSmoothBackdropTransition", true);
            Plotline.getInstance().setShouldEnableSmoothBackdropTransition(shouldEnableSmoothBackdropTransition);
            
            boolean shouldSendStepTypeInEvents = data.optBoolean("shouldSendStepTypeInEvents", true);
            Plotline.getInstance().setShouldSendStepTypeInEvents(shouldSendStepTypeInEvents);
            
            boolean shouldReevaluateUserFilterOnShow = data.optBoolean("shouldReevaluateUserFilterOnShow", false);
            Plotline.getInstance().setShouldReevaluateUserFilterOnShow(shouldReevaluateUserFilterOnShow);
            
            // Crash analytics is saved as off unless the config turns it on.
            boolean shouldEnableCrashAnalytics = data.optBoolean("shouldEnableCrashAnalytics", false);
            PlotlineCrashInitProvider.setCrashAnalyticsEnabled(appContext, shouldEnableCrashAnalytics);

            boolean shouldFixMainThreadPrefsAccess = data.optBoolean("shouldFixMainThreadPrefsAccess", true);
            SettingsStore.setFixMainThreadPrefsAccess(appContext, shouldFixMainThreadPrefsAccess);

            // Pending crash uploads run only on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CrashHandler.uploadPendingCrashes(appContext);
            }

            // Font scaling defaults to off and is the last setting applied.
            boolean shouldScaleFontSize = data.optBoolean("shouldScaleFontSize", false);
            Plotline.setShouldScaleFontSize(appContext, shouldScaleFontSize);

        } catch (Exception e) {
            // A failure anywhere above ends applyConfig here; when it happens before
            // setInitialized, the SDK stays uninitialized and no callbacks run.
            DebugHelper.logException(e);
        }
    }
}
