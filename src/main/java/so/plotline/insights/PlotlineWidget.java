/*
 * Renders the stored widgets of one client element id into this FrameLayout. render reserves the
 * preloaded height and registers the widget for widget-ready callbacks. A background task then
 * reads the id's JSON from the database, parses each entry into a WidgetModel, collects its
 * condition keys and keeps the models whose conditions hold. show then runs on the main thread: it
 * rebuilds the children as a vertical column, or as a carousel when the first model is in card
 * mode, and re-subscribes an attribute monitor for the collected keys. A static weak set of
 * attached widgets lets clearWidgetData and renderAll reach them.
 */
package so.plotline.insights;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.StoryViewDataTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.Stories.StoryLauncher;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.InsightsHelper.ActionCallback;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryDetail;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * A view that an app places in its layout (app:clientElementId in XML, or in code) to show the
 * config's widgets for that client element id: the steps whose conditions hold, stacked, or as
 * swipeable cards when the widget says so. It re-renders when widgets are stored or cleared,
 * and when an attribute its conditions name changes.
 */
public class PlotlineWidget extends FrameLayout {

    public interface RenderTrigger {
        void onRender();
    }

    // Attached widgets, so that clearing the stored widgets empties them.
    public static final Set<PlotlineWidget> liveWidgets = Collections.newSetFromMap(new WeakHashMap<PlotlineWidget, Boolean>());

    public String clientElementId;
    /**
     * One stable reference per widget, so the contains check in render finds it and the widget is
     * registered only once.
     */
    public final RenderTrigger renderTrigger = this::render;
    public AttributeMonitor attributeMonitor;
    /**
     * Filled by the background task of the latest render and read by monitorAttributes when show
     * runs.
     */
    public List<String> conditionKeys = new ArrayList<>();

    public PlotlineWidget(Context context) {
        super(context);
    }

    public PlotlineWidget(Context context, String clientElementId) {
        super(context);
        this.clientElementId = clientElementId;
    }

    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlotlineWidget);
        clientElementId = typedArray.getString(R.styleable.PlotlineWidget_clientElementId);
        typedArray.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        liveWidgets.add(this);
        // Each attach re-renders, so a widget that comes back to the window picks up widgets
        // stored while it was detached.
        render();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        liveWidgets.remove(this);
    }

    public void render() {
        render(null);
    }

    /**
     * Loads this id's steps from the database (merged after a delta sync) and keeps those
     * whose conditions hold, on a background thread, then shows them on the main thread.
     */
    public void render(final JSONObject updatedAttributes) {
        // The id is read once, so a later change to clientElementId cannot mix two ids within one
        // render.
        final String id = clientElementId;
        if (id == null || id.isEmpty()) {
            return;
        }
        if (!Plotline.getInstance().getWidgetsReadyCallbacks().contains(renderTrigger)) {
            Plotline.getInstance().registerWidgetReadyCallback(renderTrigger);
        }
        // Reserving the preloaded height before loading keeps the layout from jumping; heightPx
        // turns a missing or non-positive height into 0.
        setMinimumHeight(heightPx(Plotline.getInstance().getPreloadedHeights().get(id)));
        final Context appContext = getContext().getApplicationContext();
        TaskExecutor.execute(new AsyncTask<Void, Void, List<WidgetModel>>() {
            @Override
            public List<WidgetModel> doInBackground(Void... voids) {
                List<WidgetModel> shown = new ArrayList<>();
                List<String> keys = new ArrayList<>();
                try {
                    Plotline.getInstance().initializeDb(appContext);
                    WidgetData stored = Plotline.getInstance().getDb().getWidgetDao().getWidget(id);
                    String data = stored != null ? stored.data : null;
                    // No row, or a row with null data, gives an empty list, which show turns into
                    // an empty widget with zero minimum height.
                    JSONArray steps = data != null ? new JSONArray(data) : new JSONArray();
                    for (int i = 0; i < steps.length(); i++) {
                        WidgetModel model = new WidgetModel(steps.getJSONObject(i));
                        // Keys are collected from every model, including those whose conditions
                        // fail, so a later change to one of those attributes can make a hidden
                        // widget appear.
                        for (int j = 0; model.conditions != null && j < model.conditions.length(); j++) {
                            keys.add(model.conditions.getJSONObject(j).optString("key"));
                        }
                        // Models without a step are dropped here; updatedAttributes carries the
                        // values that triggered this render, or null for a plain render.
                        if (model.step != null && PlotlineUtils.evaluateConditions(model.conditions, model.conditionParams, null, updatedAttributes)) {
                            shown.add(model);
                        }
                    }
                } catch (Exception e) {
                    // A parse or database error ends the loop, and the models accepted before it
                    // are still shown.
                    DebugHelper.logException(e);
                }
                conditionKeys = keys;
                return shown;
            }

            @Override
            public void onPostExecute(List<WidgetModel> models) {
                show(models);
            }
        });
    }

    public void show(List<WidgetModel> models) {
        try {
            // Children are cleared first, so each render replaces rather than appends; the monitor
            // is refreshed even when nothing is shown.
            removeAllViews();
            monitorAttributes();
            if (models.isEmpty()) {
                setMinimumHeight(0);
                return;
            }
            WidgetModel first = models.get(0);
            ArrayList<View> views = new ArrayList<>();
            for (WidgetModel model : models) {
                View view = build(model);
                if (view != null) {
                    views.add(view);
                }
            }
            // Card mode is read from the first model only. A view that fails to build is skipped,
            // and if none built, an empty column is added.
            if (first.cardMode && !views.isEmpty()) {
                // The preloaded height for the id wins over the first model's cardHeight:
                // preloaded 180 dp against cardHeight 200 gives 180 dp before scaling. Before the
                // first layout getWidth is 0, so the screen width is used.
                Double height = Plotline.getInstance().getPreloadedHeights().get(clientElementId);
                int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                boolean loop = first.carouselConfig != null && first.carouselConfig.loop;
                // With loop on, separate views of the last and the first model are built and
                // passed beside the page list; an Android view can have only one parent, so the
                // views already in the list cannot be reused.
                addView(new CarouselView(getContext(), views,
                        loop ? build(models.get(models.size() - 1)) : null, loop ? build(first) : null,
                        first.carouselConfig, heightPx(height != null ? height : first.cardHeight), width, 0, null, null));
            } else {
                LinearLayout column = new LinearLayout(getContext());
                column.setOrientation(LinearLayout.VERTICAL);
                for (View view : views) {
                    column.addView(view);
                }
                addView(column);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public View build(WidgetModel model) {
        if (model.stories != null) {
            return storiesRow(model.stories);
        }
        // The widget clears its children only when runAction reports DISMISS; any other action
        // leaves the views in place.
        ActionCallback action = (stepId, actionName, effect, target, platform, requireDismiss, isDismissed) -> {
            if (FlowViewBuilder.DISMISS.equals(FlowViewBuilder.runAction(getContext(), effect, target, platform, requireDismiss))) {
                removeAllViews();
            }
        };
        return FlowViewBuilder.buildView(getContext(), model.step.screen, model.step, action, false, false);
    }

    /** A row of the stories' titles; a story whose last slide was viewed is dimmed, and a tap opens it. */
    public View storiesRow(JSONArray storiesJson) {
        final LinearLayout row = new LinearLayout(getContext());
        final List<Story> stories = new ArrayList<>();
        for (int i = 0; i < storiesJson.length(); i++) {
            final Story story = new Story(storiesJson.optJSONObject(i));
            stories.add(story);
            TextView bubble = new TextView(getContext());
            bubble.setText(story.title);
            bubble.setPadding(16, 16, 16, 16);
            bubble.setOnClickListener(v -> StoryLauncher.show(getContext(), story.id, null));
            row.addView(bubble);
        }
        TaskExecutor.execute(new StoryViewDataTask(stories, counts -> {
            for (int i = 0; i < stories.size(); i++) {
                Integer slide = counts.get(stories.get(i).id);
                // A story is dimmed when the count for its id is at least its slide count minus
                // one, so a story with 4 slides dims at 3 or more; a story with no count stays
                // opaque. Children match stories by index because one bubble was added per story.
                row.getChildAt(i).setAlpha(slide != null && slide >= new StoryDetail(storiesJson.optJSONObject(i)).slides.size() - 1 ? 0.5f : 1f);
            }
        }));
        return row;
    }

    /** Follows the attributes that this id's conditions name, re-rendering when one changes. */
    public void monitorAttributes() {
        // The previous monitor is removed before a new one is built from the latest keys, so
        // repeated renders leave one monitor per widget.
        AttributeMonitor.removeMonitor(attributeMonitor);
        attributeMonitor = conditionKeys.isEmpty() ? null : monitor(conditionKeys, new WeakReference<>(this));
        if (attributeMonitor != null) {
            AttributeMonitor.addMonitor(attributeMonitor);
        }
    }

    // The callback holds the widget weakly, so the monitor dies with the widget.
    public static AttributeMonitor monitor(List<String> keys, final WeakReference<PlotlineWidget> ref) {
        // The change callback posts to the main thread and passes the updated map to render as
        // JSON; once the widget has been collected, the posted task does nothing.
        return new AttributeMonitor(keys, ref.get(), (Map<String, String> updated) -> new Handler(Looper.getMainLooper()).post(() -> {
            PlotlineWidget widget = ref.get();
            if (widget != null) {
                widget.render(PlotlineUtils.mapToJson(updated));
            }
        }));
    }

    /** Dp to px, scaled for a groupable widget by the factor of the current orientation. */
    public int heightPx(Double heightDp) {
        if (heightDp == null || heightDp <= 0) {
            return 0;
        }
        // Only ids in the groupable set are scaled, and the scale is 1 when the current
        // orientation has no factor. For example, 100 dp with factor 1.2 becomes 120 dp, then px
        // by density, truncated by the int cast.
        Double scale = Plotline.getInstance().getGroupableWidgets().containsKey(clientElementId)
                ? Plotline.getInstance().getGroupedWidgetScaleFactors().get(PlotlineUtils.getOrientation()) : null;
        return (int) DensityUtils.dpToPx((float) (heightDp * (scale != null ? scale : 1)));
    }

    /** Removes the stored widgets, in memory and in the database, and empties the widgets shown. */
    public static void clearWidgetData(final Context context) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    Plotline.getInstance().initializeDb(context);
                    Plotline.getInstance().getDb().getWidgetDao().deleteAll();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // The in-memory state is reset on the main thread after the delete finishes, so
                // the renders started by renderAll find no stored rows.
                Plotline.getInstance().setWidgetsData(new ArrayList<WidgetData>());
                Plotline.getInstance().getPreloadedHeights().clear();
                if (Plotline.getInstance().getWidgetsDataListener() != null) {
                    Plotline.getInstance().getWidgetsDataListener().onWidgetsLoaded(new ArrayList<WidgetData>());
                }
                renderAll();
            }
        });
    }

    /** Each attached widget shows the stored widgets again. */
    public static void renderAll() {
        // Iterates over a copy, so changes to the live set during the loop cannot break the
        // iteration.
        for (PlotlineWidget widget : new ArrayList<>(liveWidgets)) {
            widget.render();
        }
    }
}
