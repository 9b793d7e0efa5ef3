package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * A background task that stores the fetched widgets, grouped by client element id, in the database
 */
public class ClearDataTask extends AsyncTask<Void, Void, Void> {

    /**
     * Listener for when the widgets are loaded
     */
    public interface WidgetsDataListener {
        void onWidgetsLoaded(final List<WidgetData> widgetsData);
    }

    public final JSONArray widgetsData;
    public boolean shouldReloadWidgets = false;
    public boolean shouldAppendWidgets = false;

    public ClearDataTask(JSONArray widgetsData) {
        this.widgetsData = widgetsData;
    }

    public ClearDataTask(JSONArray widgetsData, boolean shouldReloadWidgets) {
        this.widgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
    }

    public ClearDataTask(JSONArray widgetsData, boolean shouldReloadWidgets, boolean shouldAppend) {
        this.widgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
        this.shouldAppendWidgets = shouldAppend;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Each pending widget render callback runs once and is then cleared.
        if (shouldReloadWidgets) {
            for (PlotlineWidget.RenderTrigger callback : Plotline.getInstance().getWidgetsReadyCallbacks()) {
                callback.onRender();
            }

            Plotline.getInstance().clearWidgetReadyCallBacks();
        }
        // Widgets on screen show the stored widgets, whatever the reload flag.
        PlotlineWidget.renderAll();
    }

    /**
     * Returns the first widget with this id, or null. The id must not be null.
     */
    public WidgetData findWidget(String id, List<WidgetData> widgets) {
        for (WidgetData w : widgets) {
            if (id.equals(w.id)) {
                return w;
            }
        }

        return null;
    }

    @Override
    public Void doInBackground(Void... voids) {
        List<WidgetData> widgetDatas = new ArrayList<>();

        // Steps grouped by client element id
        final Map<String, JSONArray> flowKeyToFlowSteps = new HashMap<>();

        // Whether the preloaded height of a client element id comes from resizing steps
        final Map<String, Boolean> shouldResizeMap = new HashMap<>();

        // Preloaded heights and animation flags are rebuilt from this batch alone.
        try {
            // Clear all the current preloaded values
            Plotline.getInstance().getPreloadedHeights().clear();
            Plotline.getInstance().getShouldAnimateMap().clear();
        } catch (Exception e) {
            DebugHelper.logError(e);
        }

        for (int i = 0; i < widgetsData.length(); i++) {
            try {
                final WidgetModel widgetModel = new WidgetModel(widgetsData.getJSONObject(i));

                /*
                 Skip widgets that are neither enabled nor always shown
                 */
                if (widgetModel.step == null || !widgetModel.step.isEnabled) {
                    if (!widgetModel.options.showAlways) {
                        if (widgetModel.shouldSkip) {
                            continue;
                        }
                    }
                }

                /*
                 If not present yet, make entry
                 */
                if (!flowKeyToFlowSteps.containsKey(widgetModel.clientElementId)) {
                    flowKeyToFlowSteps.put(widgetModel.clientElementId, new JSONArray());
                }

                // The first widget seen for a client element id decides whether that element
                // animates.
                if (!Plotline.getInstance().getShouldAnimateMap().containsKey(widgetModel.clientElementId)) {
                    Plotline.getInstance().getShouldAnimateMap().put(widgetModel.clientElementId, widgetModel.animation.shouldAnimate);
                }
                // Null means no card for this element has set a height in this batch. False means
                // a non-resizing card set it and it stays fixed. True means resizing cards set it
                // and the smallest height wins. For example, resizing cards of 200 and 150 leave
                // 150. Once resizing, non-resizing cards no longer change the height.
                Boolean setByResizing = shouldResizeMap.get(widgetModel.clientElementId);
                // Only a card with a height that is unset or set by resizing steps, and whose conditions match, updates the preloaded height
                if (widgetModel.cardHeight > 0 && ((!Plotline.getInstance().getPreloadedHeights().containsKey(widgetModel.clientElementId)
                        || Boolean.TRUE.equals(setByResizing)) && PlotlineUtils.evaluateConditions(widgetModel.conditions, widgetModel.conditionParams, null, null))) {
                    if ((widgetModel.step == null || !widgetModel.step.shouldResize) && setByResizing == null) {
                        shouldResizeMap.put(widgetModel.clientElementId, false);
                        Plotline.getInstance().getPreloadedHeights().put(widgetModel.clientElementId, widgetModel.cardHeight);
                    } else {
                        if (widgetModel.step != null && widgetModel.step.shouldResize) {
                            shouldResizeMap.put(widgetModel.clientElementId, true);
                            // Check if already set, get the minimum height and set it again
                            if (Plotline.getInstance().getPreloadedHeights().containsKey(widgetModel.clientElementId)) {
                                Double prevHeight = Plotline.getInstance().getPreloadedHeights().get(widgetModel.clientElementId);
                                if (prevHeight != null) {
                                    // Set the new minimum height
                                    Plotline.getInstance().getPreloadedHeights().put(widgetModel.clientElementId, Math.min(widgetModel.cardHeight, prevHeight));
                                }
                            } else {
                                // First instance, so set the height
                                Plotline.getInstance().getPreloadedHeights().put(widgetModel.clientElementId, widgetModel.cardHeight);
                            }
                        }
                    }
                }

                final JSONArray otherFlowInstances = flowKeyToFlowSteps.get(widgetModel.clientElementId);
                // Add the flow steps of the same client element id together
                otherFlowInstances.put(widgetsData.getJSONObject(i));
            } catch (Exception e) {
                DebugHelper.logError(e);
            }
        }

        try {
            // Prepare the widgetData from flowKeyToFlowSteps
            for (String key : flowKeyToFlowSteps.keySet()) {
                WidgetData widgetData = new WidgetData();
                widgetData.id = key;
                widgetData.data = flowKeyToFlowSteps.get(key).toString();
                widgetData.timestamp = System.currentTimeMillis();
                widgetDatas.add(widgetData);
            }

            final List<WidgetData> finalWidgetDatas = widgetDatas;
            // Listeners get the fetched groups only. The merged list built below in append mode
            // goes only to the database.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Plotline.getInstance().setWidgetsData(finalWidgetDatas);
                        if (Plotline.getInstance().getWidgetsDataListener() != null) {
                            Plotline.getInstance().getWidgetsDataListener().onWidgetsLoaded(finalWidgetDatas);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            final WidgetDao dao = Plotline.getInstance().getDb().getWidgetDao();

            // Get previous stored widget data
            if (shouldAppendWidgets) {
                final List<WidgetData> currentData = dao.getAll();
                for (WidgetData savedWidget : currentData) {
                    final WidgetData fetchedWidget = findWidget(savedWidget.id, widgetDatas);

                    if (fetchedWidget != null) {
                        // Take the fetched timestamp
                        savedWidget.timestamp = fetchedWidget.timestamp;

                        final JSONArray fetchedSteps = new JSONArray(fetchedWidget.data);
                        final JSONArray savedSteps = new JSONArray(savedWidget.data);

                        final JSONArray newSteps = new JSONArray();

                        final Map<String, JSONObject> widgetIdSteps = new HashMap<>();

                        // Add stored steps a widget id : savedstep mapping
                        for (int j = 0; j < savedSteps.length(); j++) {
                            JSONObject step = savedSteps.getJSONObject(j);
                            widgetIdSteps.put(step.optString("widgetId"), step);
                        }

                        // Add fetched steps to widget id : step mapping
                        // If the widget id already exists, it gets replaced
                        for (int j = 0; j < fetchedSteps.length(); j++) {
                            JSONObject step = fetchedSteps.getJSONObject(j);
                            widgetIdSteps.put(step.optString("widgetId"), step);
                        }

                        // Keep the steps in their stored order
                        for (int j = 0; j < savedSteps.length(); j++) {
                            String widgetId = savedSteps.getJSONObject(j).optString("widgetId");
                            if (widgetIdSteps.containsKey(widgetId)) {
                                newSteps.put(widgetIdSteps.remove(widgetId));
                            }
                        }

                        // Then the fetched steps that were not stored, in their fetched order
                        for (int j = 0; j < fetchedSteps.length(); j++) {
                            JSONObject step = widgetIdSteps.remove(fetchedSteps.getJSONObject(j).optString("widgetId"));
                            if (step != null) {
                                newSteps.put(step);
                            }
                        }

                        // Set data of card
                        savedWidget.data = newSteps.toString();
                    }
                }
                // In append mode the stored list replaces the fetched one, so only ids already
                // stored are written back.
                widgetDatas = currentData;
            }
            final WidgetData[] widgetDataArray = widgetDatas.toArray(new WidgetData[widgetDatas.size()]);
            // The whole table is replaced on each run.
            dao.deleteAll();
            DebugHelper.log("Inserting widgets into DB: " + widgetDatas.size());
            dao.insertAll(widgetDataArray);
        } catch (Exception e) {
            DebugHelper.logError(e);
        }

        return null;
    }
}
