/*
 * Stores a batch of user attributes and forwards them for upload. The constructor sanitizes the
 * data and, on the constructing thread, notifies attribute monitors with the unsanitized input. In
 * the background, attributes that arrive before initialization are queued and nothing else
 * happens. Otherwise the task fills in defaults for an empty batch, registers unseen attribute
 * names, and inserts or updates each key in the database. It then takes one upload path: an
 * immediate $identify send if any key is realtime, or a batched $identify of either all attributes
 * or only the selected ones, depending on the metric events type.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * An async task that stores the given user attributes and uploads them when needed.
 */
public class AttributesUploadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Holds the value returned by sanitizeProperties; this is what gets stored and uploaded, not
     * the raw input.
     */
    public final JSONObject attributes;

    public AttributesUploadTask(JSONObject data) {
        this.attributes = PlotlineUtils.sanitizeProperties(data);
        // Monitors see the raw data, and they see it before any background work runs.
        AttributeMonitor.notifyMonitors(data);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Before initialization, the attributes go to the pre-init store, with no registration,
        // database write or upload in this run.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitAttributes(attributes);
            return null;
        }

        final Plotline plotline = Plotline.getInstance();

        /*
        If the whole batch is empty, attach default attributes
         */
        if (attributes != null && attributes.length() == 0) {
            try {
                this.attributes.put("os", plotline.getDefaultAttributes().getOs());
                this.attributes.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                this.attributes.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                this.attributes.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                this.attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                this.attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                this.attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                this.attributes.put("locale", plotline.getsLocale());
                this.attributes.put("userId", plotline.getIdentityManager().getUserId());
            } catch (JSONException e) {
                DebugHelper.logError(e);
            }
        }

        /*
        Check if any of the attributes are new
         */
        JSONArray trackAttrs = new JSONArray();
        // Collects keys the instance does not already know. For example, known {os} and incoming
        // {os, plan} give ["plan"]; registration runs only when the flag allows it and this list
        // is non-empty.
        for (Iterator<String> iter = this.attributes.keys(); iter.hasNext();) {
            String key = iter.next();
            if (!plotline.getAttributes().contains(key))
                trackAttrs.put(key);
        }
        // Register events. If enabled and some event is new
        if (plotline.shouldRegisterAttributesEvents() && trackAttrs.length() > 0)
            ClickTracker.registerAttributes(trackAttrs);

        // Without a database, the task ends after registration, with no storage and no upload.
        if (plotline.getDb() == null) return null;

        try {
            AttributeDao dao = plotline.getDb().getAttributeDao();
            for (Iterator<String> iter = this.attributes.keys(); iter.hasNext();) {
                String key = iter.next();
                // Each key is inserted when it has no row yet and updated otherwise, as a string
                // value; a conversion failure skips only that key.
                AttributeEntity row = dao.getAttribute(key);
                if (row == null) {
                    try {
                        row = new AttributeEntity();
                        row.attributeName = key;
                        row.value = PlotlineUtils.getStringValue(this.attributes, key);
                        dao.insert(row);
                    } catch (JSONException e) {
                        DebugHelper.logError(e);
                    }
                } else {
                    try {
                        dao.updateAttribute(key, PlotlineUtils.getStringValue(this.attributes, key));
                    } catch (JSONException e) {
                        DebugHelper.logError(e);
                    }
                }
            }

            // The metric events type decides the batch path, and it is consulted only when no
            // realtime attribute is present.
            final String type = Plotline.getInstance().getMetricEventsType();

            Set<String> realtimeAttributes = Plotline.getInstance().getRealtimeAttributes();
            boolean containsRealtimeAttribute = false;

            // A single realtime key is enough to send the whole attribute set at once instead of
            // batching it.
            if (realtimeAttributes != null && !realtimeAttributes.isEmpty()) {
                for (Iterator<String> iter = this.attributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    if (realtimeAttributes.contains(key)) {
                        containsRealtimeAttribute = true;
                        break;
                    }
                }
            }

            if (containsRealtimeAttribute) {
                JSONObject attributesObject = new JSONObject()
                    .put("eventName", "$identify")
                    .put("properties", this.attributes);

                JSONArray events = new JSONArray().put(attributesObject);

                // On success, a non-empty updatedWidgets array in the response data goes to a
                // ClearDataTask with both reload and append set to true. Failure is ignored.
                ClickTracker.sendEvents(events, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray updatedWidgets = data.optJSONArray("updatedWidgets");
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                TaskExecutor.execute(new ClearDataTask(updatedWidgets, true, true));
                            }
                        } catch (Exception e) {
                            DebugHelper.logError(e);
                        }
                    }
                    @Override
                    public void onFailure() {

                    }
                });
            }
            else if (type.equals("ALL")) {
                DebugHelper.log("Uploading Attributes" + attributes);
                EventsBatchUploader.addEvent(new MetricEvent("$identify", this.attributes));
            }
            else if (type.equals("SELECTED") && !Plotline.getInstance().getStoredAttributes().isEmpty()) {
                JSONObject attributesToBeTracked = new JSONObject();

                for (Iterator<String> iter = this.attributes.keys(); iter.hasNext();) {
                    String key = iter.next();
                    if (Plotline.getInstance().getStoredAttributes().contains(key)) {
                        attributesToBeTracked.put(key, PlotlineUtils.getStringValue(this.attributes, key));
                    }
                }

                if (attributesToBeTracked.length() > 0) {
                    EventsBatchUploader.addEvent(new MetricEvent("$identify", attributesToBeTracked));
                }
            }
        } catch (Exception e) {
            // A database or upload failure is logged, and the task still finishes with null.
            DebugHelper.logError(e);
        }

        return null;
    }
}
