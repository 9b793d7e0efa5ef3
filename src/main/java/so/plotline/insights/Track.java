package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Tracks an app event: queued before init; after it, in the order tracked, counted in the events
 * table, registered if its name is new, sent as a metric event, expanded into its composite code
 * events and handed to the campaign triggers.
 */
public class Track {
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        trackEvent(eventName, properties, null);
    }

    public static void trackEvent(String eventName, JSONObject properties, Context context) {
        final Plotline plotline = Plotline.getInstance();
        if (!plotline.getInitialized()) {
            plotline.addPreInitEvent(eventName, properties);
            return;
        }
        final JSONObject props = properties != null ? PlotlineUtils.sanitizeProperties(properties) : new JSONObject();
        TaskExecutor.executeInOrder(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    countEvent(eventName, props);
                    if (plotline.shouldRegisterAttributesEvents() && plotline.getEvents().add(eventName)) {
                        ClickTracker.registerEvents(new JSONArray().put(eventName));
                    }

                    String type = plotline.getMetricEventsType();
                    if (type.equals("ALL") || (type.equals("SELECTED") && plotline.getStoredEvents().contains(eventName))) {
                        EventsBatchUploader.addEvent(new MetricEvent(eventName, props));
                    }

                    // Composite code events: tracked in turn when their conditions hold on the
                    // properties of this event.
                    ArrayList<JSONObject> composites = plotline.getCompositeCodeEventsMap().get(eventName);
                    if (composites != null) {
                        for (JSONObject composite : composites) {
                            if (PlotlineUtils.evaluateConditions(composite.optJSONArray("conditions"),
                                    composite.optJSONObject("conditionParams"), props, null)) {
                                trackEvent(composite.getString("eventName"), props, context);
                            }
                        }
                    }

                    triggerCampaigns(eventName, props, context);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Campaign triggers: the one place where a tracked event reaches the studies, flows and
     * journeys that it may start. Runs on a background thread, after the event is counted.
     */
    public static void triggerCampaigns(String eventName, JSONObject properties, Context context) {
        Plotline.getInstance().getStudyStore().showStudyForEvent(eventName);
        Plotline.getInstance().getFlowStore().onEvent(eventName);
        // Journeys need no call here: the DecisionTask evaluates them against the event counts.
    }

    /** Adds the event to its row of the events table: count, first and last use, timestamps, properties. */
    public static synchronized void countEvent(String eventName, JSONObject properties) throws Exception {
        if (Plotline.getInstance().getDb() == null) {
            return;
        }
        EventDao dao = Plotline.getInstance().getDb().getEventDao();
        long now = System.currentTimeMillis();
        EventEntity event = dao.getEvent(eventName);
        boolean isNew = event == null;
        if (isNew) {
            event = new EventEntity();
            event.eventName = eventName;
            event.firstUsed = now;
        }
        JSONArray timestamps = event.timestamps != null ? new JSONArray(event.timestamps) : new JSONArray();
        timestamps.put(now);
        // Only the newest eventTimestampsLimit timestamps are kept.
        while (timestamps.length() > Plotline.getInstance().getEventTimestampsLimit()) {
            timestamps.remove(0);
        }
        event.count++;
        event.lastUsed = now;
        event.timestamps = timestamps.toString();
        event.properties = properties.toString();
        if (isNew) {
            dao.insert(event);
        } else {
            dao.update(event);
        }
    }

    /** The Activity behind the context, else the resumed one. */
    public static Activity getActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return Plotline.getInstance().getResumedActivity();
    }

    public static Activity getCurrentActivity(Context context) {
        return getActivity(context);
    }
}
