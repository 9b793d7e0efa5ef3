/*
 * Sends the SDK's requests to its server. The public methods build a JSON body and hand it to
 * post, which adds the current user id when the body has none and forwards to send with the
 * instance's endpoint and api key. send runs each request on a shared thread pool, reads a 2xx
 * reply as a JSON object, and reports to the optional callback on that pool thread. Any other
 * status, a network error or unparseable text becomes onFailure. trackClick skips post so that it
 * can use saved settings before init.
 */
package so.plotline.insights.Network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.ConfigStore;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Plotline;

/**
 * The SDK's calls to its server: each is a JSON POST to endpoint + "/" + kind with the api key in
 * the x-api-key header, whether the user is a test user in x-is-test-user, and the user id in the
 * body, answered with a JSON object.
 */
public class ClickTracker {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so requests run concurrently
     * without a fixed cap; callbacks run on these threads, not on the main thread.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /** Fetches the config; it is cached with its "ttl" (ms). A failed fetch reports init failure. */
    public static void fetchConfig(ResponseCallback callback) {
        JSONObject body = new JSONObject();
        // A failure while gathering the device id, events or attributes is logged, and the request
        // still goes out with whatever was added so far.
        try {
            body.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());
            // The user's stored events and attributes, once the database is open.
            if (Plotline.getInstance().getDb() != null) {
                body.put("events", PlotlineUtils.eventsToJsonArray(Plotline.getInstance().getDb().getEventDao().getAll()));
                body.put("attributes", PlotlineUtils.attributesToJsonArray(Plotline.getInstance().getDb().getAttributeDao().getAll()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        post("config", body, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                // The caller's callback runs before the config is saved. ttl is passed only when
                // present, so {"ttl":60000} stores 60000, while a response without the key stores
                // null rather than 0.
                ConfigStore.saveConfig(response.toString(), response.has("ttl") ? response.optLong("ttl") : null);
            }

            @Override
            public void onFailure() {
                PlotlineUtils.notifyInitFailure("Could not fetch the Plotline config");
                callback.onFailure();
            }
        });
    }

    public static void sendEvents(JSONArray events, ResponseCallback callback) {
        post("events", put(new JSONObject(), "events", events), callback);
    }

    public static void registerAttributes(JSONArray attributes) {
        post("attributes", put(new JSONObject(), "attributes", attributes), null);
    }

    public static void registerEvents(JSONArray events) {
        post("registerEvents", put(new JSONObject(), "events", events), null);
    }

    public static void sendResponse(String studyId, String questionId, JSONArray answers, Boolean isCompleted) {
        JSONObject body = put(new JSONObject(), "studyId", studyId);
        put(body, "questionId", questionId);
        put(body, "answers", answers);
        put(body, "isCompleted", isCompleted);
        post("response", body, null);
    }

    /** A session replay screenshot: a base64 JPEG of the page at that time. */
    public static void sendReplayScreenshot(String sessionId, String page, long timestamp, String image) {
        JSONObject body = put(new JSONObject(), "sessionId", sessionId);
        put(body, "page", page);
        put(body, "timestamp", timestamp);
        put(body, "image", image);
        post("sessionReplay", body, null);
    }

    public static void sendCrashReport(JSONObject report, ResponseCallback callback) {
        post("crashReport", put(new JSONObject(), "report", report), callback);
    }

    /** A page capture: a base64 JPEG of the page and the positions of its elements. */
    public static void sendPageCapture(String page, String image, JSONArray elements) {
        JSONObject body = put(new JSONObject(), "page", page);
        put(body, "image", image);
        put(body, "elements", elements);
        // The test user token goes in the body, in addition to the x-is-test-user header that send
        // puts on every request.
        put(body, "testUserToken", Plotline.getInstance().getTestUserToken());
        post("pageCapture", body, null);
    }

    /** Asks which pushes this device should have received; the answer's "data.pushes" holds them. */
    public static void fetchPushAmplification(String reason, ResponseCallback callback) {
        post("pushAmplification", put(new JSONObject(), "reason", reason), callback);
    }

    /** A push click may come before init in a new process: the settings saved by the last init are used then. */
    public static void trackClick(Context context, String notificationId, String campaignId, String eventType, String action) {
        Plotline plotline = Plotline.getInstance();
        String endpoint = plotline.getEndpoint();
        String apiKey = plotline.getApiKey();
        String userId = plotline.getIdentityManager().getUserId();
        try {
            // Stored settings are read only before init and only when a context is given, each
            // call receiving the in-memory value as its third argument; after init the in-memory
            // endpoint, key and user id are used as they are.
            if (!plotline.getInitialized() && context != null) {
                endpoint = SettingsStore.get(context, "endpoint", endpoint);
                apiKey = SettingsStore.get(context, "apiKey", apiKey);
                userId = SettingsStore.get(context, "userId", userId);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        JSONObject body = put(new JSONObject(), "userId", userId);
        put(body, "notificationId", notificationId);
        put(body, "campaignId", campaignId);
        put(body, "eventType", eventType);
        put(body, "action", action);
        // Calls send directly rather than post, so the endpoint and key chosen above replace the
        // instance's current ones; userId is already in the body.
        send(endpoint, apiKey, "click", body, null);
    }

    /** The shared request: body plus the current user id, to the current endpoint and api key. */
    public static void post(String kind, JSONObject body, ResponseCallback callback) {
        // A userId the caller already set is kept. The body passed in is modified in place.
        if (!body.has("userId")) {
            put(body, "userId", Plotline.getInstance().getIdentityManager().getUserId());
        }
        send(Plotline.getInstance().getEndpoint(), Plotline.getInstance().getApiKey(), kind, body, callback);
    }

    public static void send(String endpoint, String apiKey, String kind, JSONObject body, ResponseCallback callback) {
        executor.execute(() -> {
            JSONObject response = null;
            HttpURLConnection connection = null;
            try {
                // The kind is appended as one path segment: endpoint E with kind "events" posts to
                // E/events.
                connection = (HttpURLConnection) new URL(endpoint + "/" + kind).openConnection();
                connection.setRequestMethod("POST");
                // Connect and read each time out after 15 seconds, which bounds how long a pool
                // thread is held by one request.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("x-api-key", apiKey);
                connection.setRequestProperty("x-is-test-user", Plotline.getInstance().getIsTestUserHeader());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                // Only a 2xx status counts as success; any other code is logged and leaves
                // response null, which becomes onFailure below.
                if (code >= 200 && code < 300) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        String text = bytes.toString("UTF-8");
                        // An empty or whitespace-only reply becomes an empty object, so such a
                        // request still reaches onSuccess; non-JSON text throws and is handled as
                        // a failure.
                        response = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                    }
                } else {
                    DebugHelper.log("Request to " + kind + " failed with " + code);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Fire-and-forget calls pass a null callback and stop here, after the connection is
            // already closed.
            if (callback == null) return;
            // An exception thrown by the caller's callback is caught and logged, so it does not
            // propagate out of the executor task.
            try {
                if (response != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure();
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Wraps JSONObject.put so callers avoid its checked JSONException; a failed put is logged, and
     * the object is returned without that key.
     */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return object;
    }
}
