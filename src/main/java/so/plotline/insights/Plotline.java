/*
 * Holds the SDK's process-wide settings and runtime state in one lazily created singleton, and
 * exposes static entry points that apps call to start the SDK, track events and pages, send
 * identity attributes, toggle features and read feature flags. init does its setup on a new
 * thread. It prepares SettingsStore, adopts a pending endpoint and activity callback or registers
 * a fresh callback on the Application, initialises identity, and then hands control to Init.init.
 * Events that arrive while no PlotlineEventsListener is set are saved as a JSON array in
 * SettingsStore under "pendingEvents", capped at 20 entries, and replayed on the main thread once
 * a listener is registered; eventLock serialises saving and replaying. Most instance members are
 * plain getters and setters over flags, stores and maps that the rest of the SDK reads, and a few
 * flags are also written to SettingsStore so they outlive the process.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;


import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.ClearDataTask;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.GroupableWidget;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.StudyTemplates;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskExecutor;

public class Plotline {
    /**
     * Guards the read-modify-write of the stored "pendingEvents" array in storePendingEvent and
     * dispatchPendingEvents. Without it, a store that runs during a dispatch could be wiped by the
     * dispatch's reset to "[]", or its entry could be lost by an overlapping write.
     */
    public static final Object eventLock = new Object();
    /**
     * Created on first use by getInstance. The field is public and static, so any code can read it
     * before that first call and see null.
     */
    public static Plotline instance;

    /**
     * Set by registerApplication before init. init adopts it only when no activityCallback exists
     * yet, and then clears it.
     */
    public static ActivityCallback pendingActivityCallback;
    /**
     * Filled by the four-argument init and consumed and cleared on the init thread before
     * Init.init runs.
     */
    public static String pendingEndpoint;

    /**
     * While this is false, registerWidgetReadyCallback queues callbacks. Both logout variants set
     * it back to false.
     */
    public Boolean initialized = false;
    public Boolean isFeatureFlagsLoaded = false;
    /**
     * Read through getStudyShown, which also reports true while the SDK is disabled.
     */
    public Boolean studyShown = false;

    public Boolean studyLoading = false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldDetectOverlappingFragments = false;
    public Boolean shouldDetectOccludedViews = true;

    public Boolean shouldDetectComposeOverlays = true;
    public Boolean shouldCaptureTopMostWindow = true;
    public Boolean shouldCaptureDialogWindow = true;
    public Boolean shouldRenderInDialogWindow = true;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean flutterSelectiveVisibility = true;

    public Boolean shouldEnableDebug = false;
    public Boolean shouldEnableDebugEvents = false;
    /**
     * Used as a concurrent set: every value stored is true and only the keys matter.
     * setEnabledAnalyticsCodes replaces the whole content.
     */
    public java.util.concurrent.ConcurrentHashMap<String, Boolean> enabledAnalyticsCodes = new java.util.concurrent.ConcurrentHashMap<>();
    public Boolean shouldEnableImageFail = true;
    public Boolean shouldEnableSmoothBackdropTransition = true;
    public Boolean shouldSendStepTypeInEvents = true;
    public Boolean shouldReevaluateUserFilterOnShow = false;

    public long searchIntervalMillis = 1000;
    public long scrollIntervalMillis = 500;

    /**
     * Stays -1 until setTotalRamInMB gets a non-null memory snapshot. It also stays -1 if that
     * read throws.
     */
    public long totalRamInMB = -1;

    /**
     * Filled by sendEventData from whatever context it is given. getAppContext falls back to the
     * resumed activity while this is still null.
     */
    @Nullable
    public Context appContext;
    public IdentityManager identityManager = new IdentityManager();
    public StudyStore studyStore = new StudyStore();
    public DefaultAttributes defaultAttributes = new DefaultAttributes();
    /**
     * The default is "en". setsLocale replaces it and also sends the new value through identify.
     */
    public String locale = "en";
    public Set<String> events = new HashSet<String>();
    public Set<String> disabledStepTypes = new HashSet<String>();
    public Set<String> attributes = new HashSet<String>();
    /**
     * Replaced whole by setCompositeCodeEventsMap. A null argument leaves the current map in
     * place.
     */
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<String, ArrayList<JSONObject>>();

    /**
     * Starts as "NONE"; setsMetricEventsType ignores null.
     */
    public String metricEventsType = "NONE";
    public int eventTimestampsLimit = 50;
    public Set<String> metricEvents = new HashSet<String>();

    public Set<String> realtimeAttributes = new HashSet<String>();
    /**
     * A limit of 0 disables session counting: incrementSessionCount does not count, and
     * hasExceededFlowsLimit returns false.
     */
    public int sessionLimit = 0;
    public int sessionCount = 0;

    public Set<String> storedEvents = new HashSet<String>();
    public Set<String> storedAttributes = new HashSet<String>();
    public JourneyStore journeyStore = new JourneyStore();
    public FlowStore flowStore = new FlowStore();
    /**
     * Null until setFeatureFlagStore is called. The static flag lookups below call
     * FeatureFlagStore's static methods, not this field.
     */
    public FeatureFlagStore featureFlagStore;

    /**
     * Replaced on each trackPage call after the previous search is cancelled.
     * setShouldDisablePlotline(true) stops it.
     */
    public ElementSearchTask elementSearchTask;
    public DecisionTask decisionTask;
    public String apiKey = "";
    public String endpoint = "https://api.plotline.so";
    public ActivityCallback activityCallback;
    public UserDatabase db;
    /**
     * registerInitCallback caps this list at 15. clearCallBacks swaps in a new list rather than
     * emptying this one.
     */
    public List<InitCallback> initCallbacks = new ArrayList<>();
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    /**
     * Filled only while initialized is false; clearWidgetReadyCallBacks swaps in a new list.
     */
    public List<PlotlineWidget.RenderTrigger> widgetsReadyCallbacks = new ArrayList<>();
    /**
     * Bounded at maxPreInitEvents. When it is full, the oldest event is dropped before a new one
     * is added.
     */
    public List<android.util.Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    /**
     * Accumulated through PlotlineUtils.mergeJson and reset by clearPreInitAttributes.
     */
    public JSONObject preInitAttributes = new JSONObject();
    public final int maxPreInitEvents = 100;
    /**
     * A CopyOnWriteArrayList, so iterating the monitors while another thread adds one does not
     * throw ConcurrentModificationException.
     */
    public List<AttributeMonitor> attributeMonitors = new java.util.concurrent.CopyOnWriteArrayList<>();
    public ColorHelper colorHelper = new ColorHelper();
    /**
     * -1 means no width has been set.
     */
    public int studyLandscapeWidth = -1;
    public Boolean isTestUser = false;
    public String testUserToken = "";
    public String currentPage = "";
    /**
     * The default is "NATIVE". Only the exact value "FLUTTER" enables
     * getFlutterSelectiveVisibility.
     */
    public String framework = "NATIVE";
    public InsightsHelper.CurrentPageListener currentPageListener = null;
    /**
     * Keyed by the pair (current page, label), so the same label on two pages gives two entries.
     * It is a plain HashMap with no locking of its own.
     */
    public Map<android.util.Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    public Set<String> composeWidgets = new HashSet<String>();
    public List<WidgetData> widgetsData = new ArrayList<>();
    public ClearDataTask.WidgetsDataListener widgetsDataListener = null;
    public EventsBatchUploader eventsBatchUploader;
    public PlotlineEventsListener plotlineEventsListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;
    /**
     * Null until setPageCaptureUsers is called.
     */
    public JSONObject pageCaptureUsers = null;
    public int minVideoAnalyticsDuration = 0;

    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldPassthroughBackClicked = true;
    public boolean shouldAllowConcurrentTriggers = false;
    public boolean shouldCheckAccessibilityNodeInfo = true;
    public boolean shouldDisableFragmentExclusion = false;
    public boolean shouldDisableReflectionForLegacyCheck = false;
    public boolean shouldRegisterActivityEvents = true;

    public int dynamicWidgetRefreshIntervalInMilliseconds = 1000;
    public boolean shouldRefreshDynamicWidgets = true;
    public boolean shouldDeferPreloadHeightReset = true;
    public boolean shouldCacheKmpWidgets = true;

    // Dynamic Widgets and Preloaded Heights
    public java.util.concurrent.ConcurrentHashMap<String, android.util.Pair<Long, Long>> loadTimeMap = new java.util.concurrent.ConcurrentHashMap<>();
    public java.util.concurrent.ConcurrentHashMap<String, Double> preloadedHeights = new java.util.concurrent.ConcurrentHashMap<>();
    public java.util.concurrent.ConcurrentHashMap<String, Boolean> shouldAnimateMap = new java.util.concurrent.ConcurrentHashMap<>();
    public java.util.concurrent.ConcurrentHashMap<String, Double> groupedWidgetScaleFactors = new java.util.concurrent.ConcurrentHashMap<>();
    public java.util.concurrent.ConcurrentHashMap<String, so.plotline.insights.Models.GroupableWidget> groupableWidgets = new java.util.concurrent.ConcurrentHashMap<>();
    public boolean shouldPreserveWidgetHeightOnRebuild = false;
    public boolean shouldSetVisibleOnSameDimensions = true;
    public boolean shouldReportWidgetDimensionsOnImageLoad = true;
    public boolean shouldGateWidgetSaveOnVisibility = false;
    /**
     * widgetVisibilityThreshold and widgetVisibilityDurationMs are plain tunables that the setters
     * further down overwrite.
     */
    public double widgetVisibilityThreshold = 0.5;
    public long widgetVisibilityDurationMs = 500;

    /**
     * A directly constructed object does not share state with the singleton returned by
     * getInstance.
     */
    public Plotline() {
    }

    /**
     * The lazy singleton is synchronized, so the first calls from two threads at once share one
     * instance.
     */
    public static synchronized Plotline getInstance() {
        if (null == instance) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * This and the following static setters write to the singleton's field, creating the singleton
     * first if needed.
     */
    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    public static void setShouldPassthroughBackClicked(boolean shouldPassthroughBackClicked) {
        getInstance().shouldPassthroughBackClicked = shouldPassthroughBackClicked;
    }

    /**
     * Only persists the value, as the string "true" or "false", through an AsyncTask handed to
     * TaskExecutor. There is no in-memory copy, and any failure while writing is dropped.
     */
    public static void setShouldScaleFontSize(Context context, boolean shouldScaleFontSize) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    SettingsStore.put(
                            context.getApplicationContext(),
                            "shouldScaleFontSize",
                            String.valueOf(shouldScaleFontSize)
                    );
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    /**
     * Reads the stored string on every call. It returns false when no app context is known yet,
     * when the key was never written, or when the read throws; Boolean.parseBoolean accepts only
     * "true", ignoring case.
     */
    public static boolean getShouldScaleFontSize() {
        try {
            Context context = getInstance().getAppContext();
            if (context == null) { return false; }
            return Boolean.parseBoolean(SettingsStore.get(context, "shouldScaleFontSize", "false"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes "didLogout" asynchronously; hasLoggedOut reads it back. init writes false here, and
     * the deprecated logout writes true.
     */
    public final void saveLogoutState(Context context, boolean didLogout) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    SettingsStore.put(context, "didLogout", String.valueOf(didLogout));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Stores the device id only when it is non-empty, then calls the two-argument init from the
     * background task, so the user id is empty. A null deviceId throws inside the try, is logged,
     * and init still runs.
     */
    public static void initAnonymousUser(Context context, String apiKey, String deviceId) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    if (!deviceId.isEmpty()) {
                        SettingsStore.put(context, "deviceId", deviceId);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                Plotline.init(context, apiKey);
                return null;
            }
        });
    }

    /**
     * Passes an empty device id, so any device id stored earlier is kept.
     */
    public static void initAnonymousUser(Context context, String apiKey) {
        Plotline.initAnonymousUser(context, apiKey, "");
    }

    /**
     * Uses an empty user id; IdentityManager.init decides what id to use from there.
     */
    public static void init(Context context, String apiKey) {
        Plotline.init(context, apiKey, "");
    }

    /**
     * The order inside the worker thread matters. SettingsStore is initialised first, then the
     * endpoint and activity callback are settled, then identity is initialised, and only then does
     * Init.init run with the user id that IdentityManager ended up with.
     */
    public static void init(Context context, String apiKey, String userId) {
        // All setup runs on a new thread, so init returns at once and none of the steps below have
        // happened by the time it does.
        new Thread(() -> {
            // With a null context, the SettingsStore, RAM and groupable-widget steps are skipped
            // but the rest still runs. An exception in this block ends the whole init.
            if (context != null) {
                try {
                    SettingsStore.init(context.getApplicationContext());
                    getInstance().setTotalRamInMB(context);
                    PlotlineUtils.loadGroupableWidgets(context.getApplicationContext());
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    return;
                }
            }
            try {
                // The endpoint is applied before Init.init below and then cleared, so a later
                // three-argument init does not apply it again but still keeps the endpoint set
                // here.
                if (pendingEndpoint != null) {
                    getInstance().setEndpoint(pendingEndpoint);
                    pendingEndpoint = null;
                }

                // A callback registered through registerApplication wins when none exists yet.
                // Otherwise a new callback is created and registered only if the singleton has
                // none, so repeated init calls do not register duplicates.
                if (pendingActivityCallback != null && getInstance().activityCallback == null) {
                    getInstance().activityCallback = pendingActivityCallback;
                    pendingActivityCallback = null;
                } else if (context != null && context.getApplicationContext() != null) {
                    if (getInstance().activityCallback == null) {
                        getInstance().activityCallback = new ActivityCallback();
                        // A ClassCastException here reaches the outer catch and skips identity
                        // setup and Init.init for this call.
                        Application application = (Application) context.getApplicationContext();
                        Activity activity = so.plotline.insights.Track.getActivity(context);
                        if (activity != null && getInstance().activityCallback != null) {
                            try {
                                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                                // setCurrentActivity runs on the main looper instead of this
                                // worker thread, so the new callback learns of the activity that
                                // was resolved from the context.
                                mainHandler.post(() -> {
                                    try {
                                        getInstance().activityCallback.setCurrentActivity(activity);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                });
                            } catch (NullPointerException e) {
                                DebugHelper.logException(e);
                            }
                        }

                        if (getInstance().activityCallback != null) {
                            application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                            application.registerComponentCallbacks(getInstance().activityCallback);
                        }
                    }
                }

                // IdentityManager receives the given user id, which may be empty. Init.init then
                // gets the id it settled on, which can differ from the argument.
                getInstance().getIdentityManager().init(context, userId);
                getInstance().saveLogoutState(context, false);

                // A null context or apiKey stops the flow here: identity is still initialised, but
                // Init.init is not called.
                if (context != null && apiKey != null) {
                    Init.init(context, apiKey, getInstance().getIdentityManager().getUserId());
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }).start();
    }

    /**
     * The endpoint is stashed as pending rather than set directly, and the init thread applies it
     * before Init.init.
     */
    public static void init(Context context, String apiKey, String userId, String endpoint) {
        Plotline.pendingEndpoint = endpoint;
        Plotline.init(context, apiKey, userId);
    }

    /**
     * This and the other track overloads silently ignore a null event name and forward the rest to
     * Track.trackEvent. Properties and context may be null.
     */
    public static void track(String eventName) {
        if (eventName != null) {
            Track.trackEvent(eventName);
        }
    }

    public static void track(String eventName, Context context) {
        if (eventName != null) {
            Track.trackEvent(eventName, null, context);
        }
    }

    public static void track(String eventName, JSONObject properties) {
        if (eventName != null) {
            Track.trackEvent(eventName, properties);
        }
    }

    public static void track(String eventName, JSONObject properties, Context context) {
        if (eventName != null) {
            Track.trackEvent(eventName, properties, context);
        }
    }

    /**
     * A null attributes object is ignored; anything else goes to Identify.identify.
     */
    public static void identify(JSONObject attributes) {
        if (attributes != null) {
            Identify.identify(attributes);
        }
    }

    /**
     * Shows a bottom sheet built from StudyTemplates' mock steps on the activity resolved from the
     * context. When no activity can be resolved, nothing is shown.
     */
    public static void showMockStudy(Context context) {
        try {
            List mockSteps = StudyTemplates.getMockStudySteps();
            Activity activity = so.plotline.insights.Track.getActivity(context);
            if (activity == null) { return; }
            StudyBottomSheet.create(activity, "mockStudy", mockSteps, true, "Thanks for your input", false, "", 0).show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Only updates the in-memory locale and sends it through identify; unlike the two-argument
     * form, it does not persist it.
     */
    @Deprecated(forRemoval=true)
    public static void setLocale(String locale) {
        if (locale != null) {
            getInstance().setsLocale(locale);
        }
    }

    /**
     * Updates the locale in memory at once and writes it under "locale" in SettingsStore on a
     * background task. A null locale does nothing.
     */
    public static void setLocale(Context context, String locale) {
        if (locale != null) {
            getInstance().setsLocale(locale);
            TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        SettingsStore.put(context, "locale", locale);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Passes the JSON to ColorHelper.setColors. A null argument is ignored, and parse errors are
     * logged.
     */
    public static void setColor(JSONObject color) {
        if (color != null) {
            try {
                getInstance().colorHelper.setColors(color);
            }
            catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Passes a null activity, so ElementSearchTask.startSearch gets no activity.
     */
    public static void trackPage(String pageName) {
        if (pageName != null) {
            trackPage(pageName, null);
        }
    }

    /**
     * Page names are normalised to an "a:" prefix, so "Home" becomes "a:Home" while "a:Home" stays
     * as it is. The normalised name becomes the current page, is tracked as an event, and starts a
     * fresh element search.
     */
    public static void trackPage(String page, Activity activity) {
        if (page != null) {
            try {
                if (!page.startsWith("a:")) {
                    page = "a:" + page;
                }
                getInstance().setCurrentPage(page);
                Plotline.track(page);

                // Cancel the previous element search and start a new one for this page
                if (Plotline.getInstance().elementSearchTask != null) {
                    Plotline.getInstance().elementSearchTask.cancelSearch(true);
                }
                Plotline.getInstance().elementSearchTask = new ElementSearchTask(page);
                Plotline.getInstance().elementSearchTask.startSearch(activity);
            }
            catch (Exception e) {
                DebugHelper.logException(e);
                // If anything above fails, the function returns before the open-study check below.
                return;
            }

            try {
                // getStudyShown is also true while disabled, so the main-thread check can run even
                // with no study on screen. It then finds no current step and does nothing.
                if (getInstance().getStudyShown()) {
                    // page is reassigned above and so is not effectively final; the lambda needs
                    // this final copy.
                    final String capturedPage = page;
                    android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                    mainHandler.post(() -> {
                        try {
                            FlowStep currentStep = InsightsHelper.getInstance().currentStep;
                            // Dismisses only when the current step restricts pages and the new
                            // page is not allowed. For example, allowedPages {"a:Home"} and page
                            // "a:Cart" dismisses. An empty targetPages or a null allowedPages
                            // leaves the study open.
                            if (currentStep != null && !currentStep.targetPages.isEmpty() && currentStep.allowedPages != null && !currentStep.allowedPages.contains(capturedPage)) {
                                ActivityCallback.dismissStudy();
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    });
                }
            }
            catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Sets the framework name that getFlutterSelectiveVisibility compares with "FLUTTER". Null is
     * ignored.
     */
    public static void setFramework(String framework) {
        if (framework != null) {
            getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Registers a new lifecycle and component callback at once, before init, and parks it as
     * pending. init adopts it only if the singleton has no callback yet.
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            pendingActivityCallback = new ActivityCallback();
            application.registerActivityLifecycleCallbacks(pendingActivityCallback);
            application.registerComponentCallbacks(pendingActivityCallback);
        }
    }

    /**
     * True while a study is shown and also whenever the SDK is disabled.
     */
    public static boolean isPlotlineVisible() {
        return Plotline.getInstance().getStudyShown();
    }

    public static void debug(boolean shouldDebug) {
        Plotline.getInstance().setShouldEnableDebug(shouldDebug);
    }

    /**
     * A null WebView deactivates WebViewHelper instead of attaching, and a non-null one is
     * attached with no activity.
     */
    public static void setWebView(WebView webView) {
        if (webView != null) {
            try {
                WebViewHelper.getInstance().attach(webView, null);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        } else {
            try {
                WebViewHelper.getInstance().setActive(false);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Unlike the one-argument form, a null WebView does nothing here.
     */
    public static void setWebView(WebView webView, Activity activity) {
        if (webView != null) {
            try {
                WebViewHelper.getInstance().attach(webView, activity);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Registering a listener replays events that were queued while none was set. A null listener
     * makes the replay return early and keeps the queue.
     */
    public static void setPlotlineEventsListener(PlotlineEventsListener listener) {
        Plotline.getInstance().plotlineEventsListener = listener;
        Plotline.getInstance().scheduleDispatchPendingEvents();
    }

    /**
     * setPlotlineRedirectListener and setPlotlineRedirectUrlListener only store the listener; null
     * clears it.
     */
    public static void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        Plotline.getInstance().plotlineRedirectListener = listener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
        Plotline.getInstance().plotlineRedirectUrlListener = listener;
    }

    /**
     * Marks the SDK uninitialised, stops uploads and decision tasks, dismisses any study, clears
     * data, and records didLogout as true using the resumed activity as context. Stored identity
     * is left untouched.
     */
    @Deprecated(forRemoval=true)
    public static void logout() {
        try {
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.stopAll();
            DecisionTask.stopAll();
            ActivityCallback.dismissStudy();

            TaskExecutor.execute(new ClearDataTask(new JSONArray()));

            Activity activity = getInstance().getResumedActivity();
            getInstance().saveLogoutState(activity, true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does the same shutdown as the deprecated form, but instead of recording didLogout it clears
     * IdentityManager and other user data on a background task.
     */
    public static void logout(Context context) {
        try {
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.stopAll();
            DecisionTask.stopAll();
            ActivityCallback.dismissStudy();

            TaskExecutor.execute(new ClearDataTask(new JSONArray()));

            TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        Plotline.getInstance().getIdentityManager().clear(context);
                        UserDataCleaner.clear(context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Stores the flag first, so getStudyShown already reports true while the dismissal runs.
     * Disabling stops the element search and emits "Plotline Disabled"; enabling emits "Plotline
     * Enabled".
     */
    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            Plotline.getInstance().shouldDisablePlotline = shouldDisablePlotline;
            if (shouldDisablePlotline) {
                ActivityCallback.dismissStudy();
                if (Plotline.getInstance().getElementSearchTask() != null) {
                    Plotline.getInstance().getElementSearchTask().stopSearch();
                }
                PlotlineUtils.trackEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                PlotlineUtils.trackEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Adds to the existing disabled set rather than replacing it. The event is sent only on API 19
     * and up, because the JSONArray constructor that takes an array was added in that level.
     */
    public static void setDisabledStepTypes(String[] stepTypes) {
        if (stepTypes != null) {
            try {
                for (String stepType : stepTypes) {
                    Plotline.getInstance().disabledStepTypes.add(stepType);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PlotlineUtils.trackEvent("Plotline Disabled",
                        new JSONObject().put("stepTypes", new JSONArray(stepTypes)),
                        new JSONObject());
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Returns the live set, so callers can see later changes and can change it themselves.
     */
    public static Set<String> getDisabledStepTypes() {
        return Plotline.getInstance().disabledStepTypes;
    }

    /**
     * Clears every disabled step type and emits "Plotline Enabled" with allStepTypes set to true.
     */
    public static void enableAllCampaignTypes() {
        try {
            Plotline.getInstance().disabledStepTypes.clear();
            PlotlineUtils.trackEvent("Plotline Enabled",
                new JSONObject().put("allStepTypes", true),
                new JSONObject());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Forwards a scroll signal to the current element search, if one exists.
     */
    public static void notifyScroll() {
        try {
            if (Plotline.getInstance().elementSearchTask != null) {
                Plotline.getInstance().elementSearchTask.onScroll();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Hands the story and slide ids to StoryLauncher; errors are logged, not thrown.
     */
    public static void showStory(Context context, String storyId, String slideId) {
        try {
            so.plotline.insights.FlowViews.Stories.StoryLauncher.show(context, storyId, slideId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Delegates to PlotlineWidget.clearWidgetData and logs any failure.
     */
    public static void clearWidgetData(Context context) {
        try {
            PlotlineWidget.clearWidgetData(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * These three detection setters change only in-memory flags that the rest of the SDK reads
     * through the matching getters.
     */
    public static void setShouldDetectOverlappingFragments(boolean shouldDetectOverlappingFragments) {
        Plotline.getInstance().shouldDetectOverlappingFragments = shouldDetectOverlappingFragments;
    }

    public static void setShouldDetectOccludedViews(boolean shouldDetectOccludedViews) {
        Plotline.getInstance().shouldDetectOccludedViews = shouldDetectOccludedViews;
    }

    public static void setShouldDetectComposeOverlays(boolean shouldDetectComposeOverlays) {
        Plotline.getInstance().shouldDetectComposeOverlays = shouldDetectComposeOverlays;
    }

    /**
     * Uses an empty fragment id.
     */
    public static void addComposeCoordinates(String label, RectF rect) {
        Plotline.addComposeCoordinates(label, "", rect);
    }

    /**
     * The entry is keyed by the current page and label, so calling again for ("a:Home", "buy")
     * replaces the rect and timestamp. While the SDK is disabled, nothing is recorded.
     */
    public static void addComposeCoordinates(String label, String fragmentId, RectF rect) {
        try {
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(new android.util.Pair<>(Plotline.getInstance().getCurrentPage(), label), new ComposeCoordinate(fragmentId, rect, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The key uses the page that is current at removal time, so a label recorded on an earlier
     * page stays in the map after a page change.
     */
    public static void removeComposeCoordinates(String label) {
        Plotline.getInstance().getComposeCoordinates().remove(new android.util.Pair<>(Plotline.getInstance().getCurrentPage(), label));
    }

    /**
     * Adds the label to the set of compose widgets; a duplicate label has no effect.
     */
    public static void addComposeWidget(String label) {
        Plotline.getInstance().getComposeWidgets().add(label);
    }

    /**
     * This lookup and the two below catch exceptions from FeatureFlagStore; isFeatureEnabled falls
     * back to false and the others to null.
     */
    public static Boolean isFeatureEnabled(String key) {
        try {
            return FeatureFlagStore.isFeatureEnabled(key);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    public static String getFeatureFlag(String key) {
        try {
            return FeatureFlagStore.getFeatureFlag(key);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static String getFeatureFlagPayload(String key) {
        try {
            return FeatureFlagStore.getFeatureFlagPayload(key);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * The check and the registration run together in one main-thread post, so the loaded flag and
     * the listener list are only touched from the main thread here. A null listener is ignored.
     */
    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener featureFlagsLoadedListener) {
        try {
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        mainHandler.post(() -> {
            if (featureFlagsLoadedListener == null) {
                return;
            }

            // If flags are already loaded, the listener fires at once and is not stored.
            if (getInstance().getIsFeatureFlagsLoaded()) {
                featureFlagsLoadedListener.onLoaded();
                return;
            }

            // If flags are not loaded, and there's fewer than 15 observers
            // add current listener for notification
            if (getInstance().featureFlagsLoadedListeners.size() < 15) {
                getInstance().featureFlagsLoadedListeners.add(featureFlagsLoadedListener);
            }
        });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Prefers the context captured by sendEventData and otherwise takes the application context of
     * the resumed activity. It returns null when neither is available.
     */
    @Nullable
    public final Context getAppContext() {
        if (appContext != null) { return appContext; }
        try {
            Activity activity = getResumedActivity();
            if (activity == null) { return null; }

            return activity.getApplicationContext();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The write to SettingsStore is handed to SettingsStore.runInBackground rather than done on
     * the calling thread.
     */
    public final void queueEvent(String eventName, @Nullable JSONObject properties) {
        so.plotline.insights.Database.SettingsStore.runInBackground(() -> storePendingEvent(eventName, properties));
    }

    /**
     * Appends one entry holding the name, the properties (JSON null when absent) and the current
     * time to the stored array. Nothing is stored when no context is known or the name is null.
     */
    public final void storePendingEvent(String eventName, @Nullable JSONObject properties) {
        synchronized (eventLock) {
            try {
                Context context = getAppContext();
                if (context == null) { return; }
                if (eventName == null) { return; }

                String existing = SettingsStore.get(context, "pendingEvents", "[]");

                JSONArray array = null;
                try {
                    // If the stored text is not a valid JSON array, it is replaced by an empty
                    // one, and whatever was saved before is dropped.
                    array = new JSONArray(existing);
                } catch (Exception parseException) {
                    array = new JSONArray();
                }

                JSONObject entry = new JSONObject();
                entry.put("name", eventName);
                entry.put("props", properties != null ? properties : JSONObject.NULL);
                entry.put("ts", System.currentTimeMillis());

                array.put(entry);

                // Keeps only the newest 20 entries by copying all but the first. For example, 20
                // stored plus 1 new gives 21, one pass drops index 0, and 20 remain.
                while (array.length() > 20) {
                    JSONArray trimmed = new JSONArray();
                    for (int i = 1; i < array.length(); i++) {
                        trimmed.put(array.get(i));
                    }
                    array = trimmed;
                }

                SettingsStore.put(context, "pendingEvents", array.toString());
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Runs the replay through SettingsStore.runInBackground, so the listener setter returns before
     * any event is delivered.
     */
    public final void scheduleDispatchPendingEvents() {
        SettingsStore.runInBackground(this::dispatchPendingEvents);
    }

    /**
     * Posts each stored event to the listener on the main thread in stored order, then resets the
     * stored array. It returns early, keeping the queue, when no listener or context is available.
     */
    public final void dispatchPendingEvents() {
        synchronized (eventLock) {
            try {
                if (plotlineEventsListener == null) { return; }

                Context context = getAppContext();
                if (context == null) { return; }

                String existing = SettingsStore.get(context, "pendingEvents", "[]");

                JSONArray array;
                try {
                    array = new JSONArray(existing);
                } catch (Exception parseException) {
                    array = new JSONArray();
                }

                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject entry = array.optJSONObject(i);
                        if (entry == null) { continue; }

                        // optString with a null fallback returns null for a missing name, and such
                        // entries are skipped.
                        String eventName = entry.optString("name", null);
                        JSONObject properties = null;

                        Object propsObj = entry.opt("props");
                        // Props stored as JSON null, or as anything other than an object, reach
                        // the listener as null.
                        if (propsObj instanceof JSONObject) {
                            properties = (JSONObject) propsObj;
                        }

                        if (eventName != null) {
                            final JSONObject propertiesFinal = properties;

                            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

                            // Each event gets its own main-thread post, so the listener is called
                            // after this method has released eventLock.
                            mainHandler.post(() -> {
                                plotlineEventsListener.onEvent(eventName, propertiesFinal);
                            });
                        }
                    } catch (Exception ignored) {
                        // ignore a single bad entry and continue
                    }
                }

                // The queue is reset once every entry has been posted, not delivered. Skipped or
                // malformed entries are discarded with it.
                SettingsStore.put(context, "pendingEvents", "[]");
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public boolean getShouldDisableBackPressedListener() {
        return shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked() {
        return shouldPassthroughBackClicked;
    }

    public boolean getShouldCheckAccessibilityNodeInfo() {
        return shouldCheckAccessibilityNodeInfo;
    }

    public boolean getShouldDisableFragmentExclusion() {
        return shouldDisableFragmentExclusion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String sApiKey) {
        apiKey = sApiKey;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * Takes the total from PlotlineUtils.getMemorySnapshot; a null snapshot leaves the previous
     * value.
     */
    public void setTotalRamInMB(Context context) {
        try {
            PlotlineUtils.MemorySnapshot snapshot = PlotlineUtils.getMemorySnapshot(context);
            if (snapshot != null) {
                totalRamInMB = snapshot.totalMb;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public long getTotalRamInMB() {
        return totalRamInMB;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DefaultAttributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return locale;
    }

    public ActivityCallback getActivityCallback() { return activityCallback; }

    /**
     * Also sends {"locale": value} through the static identify, so a locale change reaches the
     * user's attributes. The JSONException that put declares is ignored.
     */
    public void setsLocale(String sLocale) {
        this.locale = sLocale;
        try {
            identify(
                new JSONObject().put("locale", sLocale)
            );
        } catch (JSONException e) {
        }
    }

    public Set<String> getEvents() {
        return events;
    }

    /**
     * This and the other set setters nearby replace the stored reference with the caller's set,
     * not a copy, and ignore null.
     */
    public void setEvents(Set<String> sEvents) {
        if (sEvents != null) {
            events = sEvents;
        }
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null) {
            metricEvents = sMetricEvents;
        }
    }

    public Set<String> getRealtimeAttributes() {
        return realtimeAttributes;
    }

    public void setsRealtimeAttributes(Set<String> sRealtimeAttributes) {
        if (sRealtimeAttributes != null) {
            realtimeAttributes = sRealtimeAttributes;
        }
    }

    public void setSessionLimit(int sessionLimit) {
        this.sessionLimit = sessionLimit;
    }

    /**
     * Counts only when a session limit is set, so with limit 0 the count stays at 0.
     */
    public void incrementSessionCount() {
        try {
            if (this.sessionLimit != 0) {
                ++this.sessionCount;
                DebugHelper.log("Incremented Session Count:" + this.sessionCount);
            }
        } catch (Exception e) {
        }
    }

    public void setShouldCheckAccessibilityNodeInfo(boolean shouldCheckAccessibilityNodeInfo) {
        this.shouldCheckAccessibilityNodeInfo = shouldCheckAccessibilityNodeInfo;
    }

    public void setShouldDisableFragmentExclusion(boolean shouldDisableFragmentExclusion) {
        this.shouldDisableFragmentExclusion = shouldDisableFragmentExclusion;
    }

    /**
     * Sets the session count back to 0.
     */
    public void resetSessionCount() { this.sessionCount = 0; };

    /**
     * The limit is reached when the count equals it. With limit 3, a count of 2 gives false and a
     * count of 3 gives true. Limit 0 gives false whatever the count.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (this.sessionLimit == 0) { return false; }
            return this.sessionCount >= this.sessionLimit;
        } catch (Exception e) {
            return false;
        }
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredEvents(Set<String> storedEvents) {
        if (storedEvents != null) {
            this.storedEvents = storedEvents;
        }
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setStoredAttributes(Set<String> storedAttributes) {
        if (storedAttributes != null) {
            this.storedAttributes = storedAttributes;
        }
    }

    public String getMetricEventsType() { return metricEventsType; }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            metricEventsType = sMetricEventsType;
        }
    }

    public int getEventTimestampsLimit() { return eventTimestampsLimit; }

    public void setEventTimestampsLimit(int eventTimestampsLimit) { this.eventTimestampsLimit = eventTimestampsLimit; }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnableDebugEvents) {
        this.shouldEnableDebugEvents = shouldEnableDebugEvents;
    }

    public boolean getShouldEnableImageFail() {
        return shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean shouldEnableImageFail) {
        this.shouldEnableImageFail = shouldEnableImageFail;
    }

    public boolean getShouldEnableDebugEvents() {
        return shouldEnableDebugEvents;
    }

    /**
     * Clears and then refills the map, so a null argument keeps the current codes and an empty set
     * removes all of them.
     */
    public void setEnabledAnalyticsCodes(java.util.Set<String> codes) {
        if (codes != null) {
            enabledAnalyticsCodes.clear();
            for (String code : codes) {
                enabledAnalyticsCodes.put(code, true);
            }
        }
    }

    /**
     * Calling keySet through the AbstractMap type links against the Map-style method that returns
     * Set instead of ConcurrentHashMap's KeySetView variant, which older Android runtimes lack.
     * The result is a live view of the map.
     */
    public java.util.Set<String> getEnabledAnalyticsCodes() {
        return ((AbstractMap<String, Boolean>) enabledAnalyticsCodes).keySet();
    }

    public void setShouldEnableSmoothBackdropTransition(boolean shouldEnableSmoothBackdropTransition) {
        this.shouldEnableSmoothBackdropTransition = shouldEnableSmoothBackdropTransition;
    }

    public boolean getShouldEnableSmoothBackdropTransition() {
        return shouldEnableSmoothBackdropTransition;
    }

    public void setShouldSendStepTypeInEvents(boolean shouldSendStepTypeInEvents) {
        this.shouldSendStepTypeInEvents = shouldSendStepTypeInEvents;
    }

    public boolean getShouldSendStepTypeInEvents() {
        return shouldSendStepTypeInEvents;
    }

    public void setShouldReevaluateUserFilterOnShow(boolean shouldReevaluateUserFilterOnShow) {
        this.shouldReevaluateUserFilterOnShow = shouldReevaluateUserFilterOnShow;
    }

    public boolean getShouldReevaluateUserFilterOnShow() {
        return shouldReevaluateUserFilterOnShow;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    /**
     * Same pattern as the other set setters: the caller's set is stored as it is, and null is
     * ignored.
     */
    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            attributes = sAttributes;
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return this.compositeCodeEventsMap;
    }

    /**
     * Stores the caller's map as it is; null is ignored.
     */
    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap) {
        if (sCompositeCodeEventsMap != null) {
            this.compositeCodeEventsMap = sCompositeCodeEventsMap;
        }
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public FeatureFlagStore getFeatureFlagStore() { return featureFlagStore; }

    public void setFeatureFlagStore(FeatureFlagStore featureFlagStore) { this.featureFlagStore = featureFlagStore; }

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    public void setPageCaptureUsers (JSONObject pageCaptureUsersInput) { pageCaptureUsers = pageCaptureUsersInput; }

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int minVideoAnalyticsDuration) { this.minVideoAnalyticsDuration = minVideoAnalyticsDuration; }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }

    public ConcurrentHashMap<String, Boolean> getShouldAnimateMap() {
        return shouldAnimateMap;
    }

    public ConcurrentHashMap<String, Double> getGroupedWidgetScaleFactors() {
        return groupedWidgetScaleFactors;
    }

    public ConcurrentHashMap<String, GroupableWidget> getGroupableWidgets() {
        return groupableWidgets;
    }

    /**
     * The method is synchronized and returns early once db exists, so concurrent callers share one
     * Room instance. If building fails, the exception is logged and db stays null.
     */
    public synchronized void initializeDb(Context context) {
        try {
            if (db != null) { return; }
            // Room needs a chain of migrations from any older stored schema version to the current
            // one. The seven migrations here cover versions 1 to 8, one step at a time.
            Migration MIGRATION_1_2 = new Migration(1, 2) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // Adds the timestamps column to the events table and creates the widget_data
                    // table keyed by clientElementId.
                    database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                    database.execSQL(
                        "CREATE TABLE IF NOT EXISTS `widget_data` (" +
                                "`clientElementId` TEXT NOT NULL, " +
                                "`widgetData` TEXT, " +
                                "`lastUpdated` INTEGER, " +
                                "PRIMARY KEY(`clientElementId`)" +
                        ")");
                }
            };

            // Creates the init_data table with an auto-increment id.
            Migration MIGRATION_2_3 = new Migration(2, 3) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL(
                        "CREATE TABLE IF NOT EXISTS `init_data` (" +
                                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                "`initData` TEXT" +
                        ")");
                }
            };

            // Creates the storyview table and adds a properties column to events.
            Migration MIGRATION_3_4 = new Migration(3, 4) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL(
                         "CREATE TABLE IF NOT EXISTS `storyview` (" +
                                "`storyId` TEXT NOT NULL PRIMARY KEY, " +
                                "`last_viewed_slide_index` INTEGER, " +
                                "`lastUpdated` INTEGER" +
                         ")");
                    database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
                }
            };

            // Adds the ttl and lastInitTime columns to init_data.
            Migration MIGRATION_4_5 = new Migration(4, 5) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
                }
            };

            // Creates the stored_events table.
            Migration MIGRATION_5_6 = new Migration(5, 6) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL(
                            "CREATE TABLE IF NOT EXISTS `stored_events` (" +
                                   "`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                   "`eventName` TEXT, " +
                                   "`eventProperties` TEXT, " +
                                   "`timestamp` INTEGER" +
                           ")");
                }
            };

            // Creates the feature_flags table keyed by featureFlagId.
            Migration MIGRATION_6_7 = new Migration(6, 7) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL(
                            "CREATE TABLE IF NOT EXISTS `feature_flags` (" +
                                    "`featureFlagId` TEXT PRIMARY KEY NOT NULL, " +
                                    "`key` TEXT, " +
                                    "`inTargetGroup` INTEGER, " +
                                    "`experimentType` TEXT, " +
                                    "`variantId` TEXT, " +
                                    "`payload` TEXT" +
                            ")");
                }
            };

            // Creates the shown_notifications table keyed by notificationId.
            Migration MIGRATION_7_8 = new Migration(7, 8) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL(
                            "CREATE TABLE IF NOT EXISTS `shown_notifications` (" +
                                    "`notificationId` TEXT PRIMARY KEY NOT NULL, " +
                                    "`shownAtMs` INTEGER NOT NULL, " +
                                    "`provider` TEXT" +
                            ")");
                }
            };

            // Room's build does not open the database file, so a failing migration throws on first
            // database access rather than inside this try.
            db = Room
                .databaseBuilder(
                    context.getApplicationContext(),
                    UserDatabase.class,
                    "event-db-4"
                )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8
                ).build();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public UserDatabase getDb() {
        return db;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public Boolean getIsFeatureFlagsLoaded() { return isFeatureFlagsLoaded; }

    public void setIsFeatureFlagsLoaded(Boolean isFeatureFlagsLoaded) { this.isFeatureFlagsLoaded = isFeatureFlagsLoaded; }

    /**
     * Returns null when no activity callback has been set or it reports no resumed activity.
     */
    @Nullable
    public Activity getResumedActivity() {
        return (
            activityCallback != null &&
            activityCallback.getResumedActivity() != null
        ) ? activityCallback.getResumedActivity() : null;
    }

    /**
     * Returns null when there is no resumed activity, even if an activity callback exists.
     */
    @Nullable
    public List<Fragment> getCurrentFragments() {
        return (
            activityCallback != null &&
            activityCallback.getResumedActivity() != null
        ) ? activityCallback.getCurrentFragments() : null;
    }

    /**
     * The disable flag doubles as "a study is showing", so callers that wait for no study also
     * hold off while the SDK is disabled.
     */
    public Boolean getStudyShown() {
        return this.studyShown || this.shouldDisablePlotline;
    }

    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    public Boolean getShouldDetectOccludedViews() {
        return shouldDetectOccludedViews;
    }

    public Boolean getShouldDetectComposeOverlays() { return shouldDetectComposeOverlays; }

    public Boolean getShouldCaptureTopMostWindow() { return shouldCaptureTopMostWindow; }

    public void setShouldCaptureTopMostWindow(Boolean shouldCaptureTopMostWindow) { this.shouldCaptureTopMostWindow = shouldCaptureTopMostWindow; }

    public Boolean getShouldCaptureDialogWindow() { return shouldCaptureDialogWindow; }

    public Boolean getShouldRenderInDialogWindow() { return shouldRenderInDialogWindow; }

    public void setShouldRenderInDialogWindow(Boolean shouldRenderInDialogWindow) { this.shouldRenderInDialogWindow = shouldRenderInDialogWindow; }

    public void setShouldCaptureDialogWindow(Boolean shouldCaptureDialogWindow) { this.shouldCaptureDialogWindow = shouldCaptureDialogWindow; }

    public void setStudyShown(Boolean studyShown) {
        this.studyShown = studyShown;
    }

    public Boolean shouldRegisterAttributesEvents() { return shouldRegisterAttributesEvents; }

    public void setShouldRegisterAttributesEvents(Boolean registerAttributesEvents) { shouldRegisterAttributesEvents = registerAttributesEvents; }

    public Boolean getShouldEnableFlows() { return this.shouldEnableFlows; }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) { this.shouldEnableFlows = shouldEnableFlows; }

    /**
     * True only when the flag is set and the framework is exactly "FLUTTER"; the comparison is
     * case-sensitive. A null flag counts as false.
     */
    public Boolean getFlutterSelectiveVisibility() {
        return flutterSelectiveVisibility != null &&
               flutterSelectiveVisibility &&
               "FLUTTER".equals(framework);
    }

    public void setFlutterSelectiveVisibility(Boolean flutterSelectiveVisibility) {
        this.flutterSelectiveVisibility = flutterSelectiveVisibility;
    }

    public Boolean getShouldAllowConcurrentTriggers() {
        return shouldAllowConcurrentTriggers;
    }

    public void setShouldAllowConcurrentTriggers(Boolean shouldAllowConcurrentTriggers) {
        this.shouldAllowConcurrentTriggers = shouldAllowConcurrentTriggers;
    }

    /**
     * Looks up MaterialTextView by reflection on each call and returns true when it is absent.
     * When the reflection check is disabled, it reports false.
     */
    public Boolean getShouldUseLegacyMaterial() {
        if (!this.shouldDisableReflectionForLegacyCheck) {
            boolean shouldUseMaterial;
            try {
                Class.forName("com.google.android.material.textview.MaterialTextView");
                shouldUseMaterial = true;
            } catch (ClassNotFoundException exception) {
                shouldUseMaterial = false;
                DebugHelper.log("MaterialTextView is disabled");
            }
            return !shouldUseMaterial;
        } else {
            return Boolean.FALSE;
        }
    }

    public void setShouldDisableReflectionForLegacyCheck(Boolean shouldDisableReflectionForLegacyCheck) { this.shouldDisableReflectionForLegacyCheck = shouldDisableReflectionForLegacyCheck; }

    /**
     * Registrations beyond 15 are silently dropped.
     */
    public void registerInitCallback(InitCallback callback) {
        try {
            if (initCallbacks.size() < 15) {
                initCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<InitCallback> getInitCallbacks() {
        return this.initCallbacks;
    }

    /**
     * Swaps in a new list, so a list obtained earlier from getInitCallbacks keeps its old
     * contents.
     */
    public void clearCallBacks() {
        this.initCallbacks = new ArrayList<>();
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return this.featureFlagsLoadedListeners;
    }

    /**
     * Empties the existing list in place, unlike clearCallBacks.
     */
    public void clearFeatureFlagsLoadedListeners() {
        try {
            featureFlagsLoadedListeners.clear();
        } catch (Exception e) {
           DebugHelper.logException(e);
        }
    }

    /**
     * Callbacks are kept only before initialization; once initialized is true, the callback is not
     * stored.
     */
    public void registerWidgetReadyCallback(PlotlineWidget.RenderTrigger callback) {
        try {
            if (!initialized) {
                widgetsReadyCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<PlotlineWidget.RenderTrigger> getWidgetsReadyCallbacks() {
        return this.widgetsReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        this.widgetsReadyCallbacks = new ArrayList<>();
    }

    /**
     * When the list already holds 100 events, the oldest is removed first. For example, with 100
     * stored, index 0 goes and the new event becomes the 100th.
     */
    public void addPreInitEvent(String eventName, JSONObject properties) {
        try {
            android.util.Pair<String, JSONObject> event = new android.util.Pair<>(eventName, properties);

            if (preInitEvents.size() >= maxPreInitEvents) {
                preInitEvents.remove(0);
            }

            preInitEvents.add(event);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while new events are added.
     */
    public List<android.util.Pair<String, JSONObject>> getPreInitEvents() {
        return new ArrayList<>(preInitEvents);
    }

    public void clearPreInitEvents() {
        this.preInitEvents = new ArrayList<>();
    }

    /**
     * Merges the new attributes into the accumulated object through PlotlineUtils.mergeJson.
     */
    public void addPreInitAttributes(JSONObject attributes) {
        preInitAttributes = PlotlineUtils.mergeJson(preInitAttributes, attributes);
    }

    public JSONObject getPreInitAttributes() {
        return this.preInitAttributes;
    }

    public void clearPreInitAttributes() {
        this.preInitAttributes = new JSONObject();
    }

    public List<AttributeMonitor> getAttributeMonitors() { return attributeMonitors; }

    public Map<android.util.Pair<String, String>, ComposeCoordinate> getComposeCoordinates() { return composeCoordinates; }

    public Set<String>  getComposeWidgets() { return composeWidgets; }

    /**
     * Only when Flutter selective visibility is active does this change tracking. Test users make
     * the view position callback track all elements, and a null or false value turns that off.
     */
    public void setIsTestUser (Boolean isTestUser) {
        this.isTestUser = isTestUser;

        try {
            // Update view position callback based on test user status for Flutter framework
            if (getFlutterSelectiveVisibility()) {
                PlotlineViewPositionCallback viewPositionCallback =
                    PlotlineInternal.getInstance().getViewPositionCallback();

                if (viewPositionCallback != null) {
                    viewPositionCallback.setTrackAllElements( isTestUser != null && isTestUser );
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setTestUserToken(String testUserToken) {
        this.testUserToken = testUserToken;
    }

    public String getTestUserToken() { return this.testUserToken; }

    public Boolean getIsTestUser () { return isTestUser; }

    /**
     * Renders the test-user flag as "yes" or "no".
     */
    public String getIsTestUserHeader() { return isTestUser ? "yes" : "no"; }

    public String getCurrentPage() { return this.currentPage; }

    /**
     * Notifies the page listener synchronously on the calling thread. Exceptions from the listener
     * are logged, and the page is still updated.
     */
    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
        try {
            if (this.currentPageListener != null) {
                this.currentPageListener.onPageChanged(currentPage);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setCurrentPageListener(InsightsHelper.CurrentPageListener pageListener) { this.currentPageListener = pageListener; }

    public String getFramework() { return this.framework; }

    public void setPlotlineFramework(String framework) { this.framework = framework; }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    public void setStudyLandscapeWidth(int studyLandscapeWidth) {
        this.studyLandscapeWidth = studyLandscapeWidth;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public List<WidgetData> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<WidgetData> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public ClearDataTask.WidgetsDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(ClearDataTask.WidgetsDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    public void setDefaultAttributes(
        String appVersion,
        String androidVersion,
        String appVersionCode,
        String deviceModel,
        String deviceManufacturer) {
        try {
            getDefaultAttributes().setAppVersion(appVersion);
            getDefaultAttributes().setAndroidVersion(androidVersion);
            getDefaultAttributes().setAppVersionCode(appVersionCode);
            getDefaultAttributes().setDeviceModel(deviceModel);
            getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * True only when the stored value is exactly "true". A read failure is logged and treated as
     * false.
     */
    public boolean hasLoggedOut(Context context) {
        try {
            return SettingsStore.get(context, "didLogout", "false").equals("true");
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * Any context passed in is kept as the app context for later queue writes. With a listener
     * set, the event is delivered at once on the calling thread; otherwise it is queued in
     * SettingsStore for replay.
     */
    public void sendEventData(String eventName, @Nullable JSONObject properties, @Nullable Context context) {
        if (context != null) {
            try {
                appContext = context.getApplicationContext();
            } catch (Exception e) {

            }
        }

        try {
            if (plotlineEventsListener != null) {
                plotlineEventsListener.onEvent(eventName, properties);
            } else {
                queueEvent(eventName, properties);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setShouldRegisterActivityEvents(boolean shouldRegisterActivityEvents) {
        this.shouldRegisterActivityEvents = shouldRegisterActivityEvents;
    }

    public boolean getShouldRegisterActivityEvents() {
        return shouldRegisterActivityEvents;
    }

    /**
     * These listener getters read through getInstance, not this.
     */
    public PlotlineEventsListener getPlotlineEventListener() {
        return getInstance().plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return getInstance().plotlineRedirectUrlListener;
    }

    /**
     * Returns null when appContext is not an Application, because the failed cast is caught.
     */
    @Nullable
    public Application getApplicationContext() {
        try {
            return (Application) appContext;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public int getDynamicWidgetRefreshIntervalInMilliseconds() {
        return this.dynamicWidgetRefreshIntervalInMilliseconds;
    }

    /**
     * The dynamic-widget and preload setters here only change in-memory flags.
     */
    public void setDynamicWidgetRefreshIntervalInMilliseconds(int dynamicWidgetRefreshIntervalInMilliseconds) {
        this.dynamicWidgetRefreshIntervalInMilliseconds = dynamicWidgetRefreshIntervalInMilliseconds;
    }

    public boolean getShouldRefreshDynamicWidgets() { return shouldRefreshDynamicWidgets; }

    public void setShouldRefreshDynamicWidgets(boolean shouldRefreshDynamicWidgets) { this.shouldRefreshDynamicWidgets = shouldRefreshDynamicWidgets; }

    public boolean getShouldDeferPreloadHeightReset() { return shouldDeferPreloadHeightReset; }

    public void setShouldDeferPreloadHeightReset(boolean shouldDeferPreloadHeightReset) { this.shouldDeferPreloadHeightReset = shouldDeferPreloadHeightReset; }

    /**
     * A value stored in SettingsStore takes precedence, and the in-memory flag is used as the
     * fallback and when the context is null.
     */
    public boolean getShouldCacheKmpWidgets(@Nullable Context context) {
        try {
            if (context != null) {
                return Boolean.parseBoolean(SettingsStore.get(context, "shouldCacheKmpWidgets", String.valueOf(this.shouldCacheKmpWidgets)));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return this.shouldCacheKmpWidgets;
    }

    /**
     * Updates the in-memory flag first and persists it only when a context is given.
     */
    public void setShouldCacheKmpWidgets(@Nullable Context context, boolean shouldCacheKmpWidgets) {
        try {
            this.shouldCacheKmpWidgets = shouldCacheKmpWidgets;

            if (context != null) {
                SettingsStore.put(context, "shouldCacheKmpWidgets", String.valueOf(shouldCacheKmpWidgets));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean getShouldPreserveWidgetHeightOnRebuild() { return shouldPreserveWidgetHeightOnRebuild; }

    public void setShouldPreserveWidgetHeightOnRebuild(boolean shouldPreserveWidgetHeightOnRebuild) { this.shouldPreserveWidgetHeightOnRebuild = shouldPreserveWidgetHeightOnRebuild; }

    public boolean getShouldSetVisibleOnSameDimensions() { return shouldSetVisibleOnSameDimensions; }

    public void setShouldSetVisibleOnSameDimensions(boolean shouldSetVisibleOnSameDimensions) { this.shouldSetVisibleOnSameDimensions = shouldSetVisibleOnSameDimensions; }
    public boolean getShouldReportWidgetDimensionsOnImageLoad() { return shouldReportWidgetDimensionsOnImageLoad; }
    public void setShouldReportWidgetDimensionsOnImageLoad(boolean shouldReportWidgetDimensionsOnImageLoad) { this.shouldReportWidgetDimensionsOnImageLoad = shouldReportWidgetDimensionsOnImageLoad; }

    /**
     * Uses the current activity from Track as the context for reading the stored value. With no
     * activity, or on failure, it returns the in-memory flag.
     */
    public boolean getShouldGateWidgetSaveOnVisibility() {
        try {
            Activity activity = so.plotline.insights.Track.getCurrentActivity(null);
            if (activity != null) {
                return Boolean.parseBoolean(SettingsStore.get(
                    activity,
                    "shouldGateWidgetSaveOnVisibility",
                    String.valueOf(this.shouldGateWidgetSaveOnVisibility)
                ));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return this.shouldGateWidgetSaveOnVisibility;
    }

    /**
     * Updates the in-memory flag and, when a context is given, persists it so the getter above
     * reads it back.
     */
    public void setShouldGateWidgetSaveOnVisibility(@Nullable Context context, boolean shouldGateWidgetSaveOnVisibility) {
        try {
            this.shouldGateWidgetSaveOnVisibility = shouldGateWidgetSaveOnVisibility;
            if (context != null) {
                SettingsStore.put(context, "shouldGateWidgetSaveOnVisibility", String.valueOf(shouldGateWidgetSaveOnVisibility));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * These visibility getters and setters expose the threshold and duration tunables directly,
     * without persistence.
     */
    public double getWidgetVisibilityThreshold() { return widgetVisibilityThreshold; }
    public void setWidgetVisibilityThreshold(double widgetVisibilityThreshold) { this.widgetVisibilityThreshold = widgetVisibilityThreshold; }
    public long getWidgetVisibilityDurationMs() { return widgetVisibilityDurationMs; }
    public void setWidgetVisibilityDurationMs(long widgetVisibilityDurationMs) { this.widgetVisibilityDurationMs = widgetVisibilityDurationMs; }
}
