package so.plotline.insights.Tasks;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.InsightsHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Plotline;

/**
 * Looks for flow anchors on a page, every searchIntervalMillis and again scrollIntervalMillis
 * after a scroll: the running flow's step when it is not on screen, else the first steps of the
 * flows triggered by this page. A scroll also moves the shown step to where its anchor now is.
 */
public class ElementSearchTask {
    public final String page;
    public WeakReference<Activity> activity = new WeakReference<>(null);
    public boolean running = false;
    // Set when a search still waiting for its answer must drop it.
    public boolean interrupted = false;
    public final Runnable searchRunnable = this::search;
    public final Runnable scrollRunnable = this::afterScroll;

    public ElementSearchTask(String page) {
        this.page = page;
    }

    // The given activity, else whichever is resumed at each search.
    public void startSearch(Activity activity) {
        this.activity = new WeakReference<>(activity);
        running = true;
        FlowRenderer.handler.post(searchRunnable);
    }

    public void cancelSearch(boolean mayInterruptIfRunning) {
        running = false;
        interrupted = mayInterruptIfRunning;
        FlowRenderer.handler.removeCallbacks(searchRunnable);
        FlowRenderer.handler.removeCallbacks(scrollRunnable);
    }

    public void stopSearch() {
        cancelSearch(true);
    }

    public void onScroll() {
        if (!running) {
            return;
        }
        FlowRenderer.handler.removeCallbacks(scrollRunnable);
        FlowRenderer.handler.postDelayed(scrollRunnable, Plotline.getInstance().getScrollIntervalMillis());
    }

    public Activity getActivity() {
        Activity given = activity.get();
        return given != null ? given : Plotline.getInstance().getResumedActivity();
    }

    public void afterScroll() {
        FlowStep current = InsightsHelper.getInstance().currentStep;
        if (running && current != null && current.isAnchored() && FlowRenderer.pendingView != null) {
            FlowRenderer.render(getActivity(), current, null);
        }
    }

    public void search() {
        if (!running) {
            return;
        }
        if (Plotline.getInstance().getShouldDisablePlotline()) {
            stopSearch();
            return;
        }
        FlowRenderer.handler.postDelayed(searchRunnable, Plotline.getInstance().getSearchIntervalMillis());
        final Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }
        try {
            final FlowStore store = Plotline.getInstance().getFlowStore();
            final FlowStep current = InsightsHelper.getInstance().currentStep;
            List<ElementSearchObject> wanted = new ArrayList<>();
            if (store.flowId != null) {
                if (current != null && current.isAnchored() && FlowRenderer.pendingView == null && FlowRenderer.canShow(current)
                        && (current.targetPages.isEmpty() || current.allowedPages.contains(page))) {
                    wanted.add(new ElementSearchObject(current));
                }
            } else {
                for (FlowStore.Flow flow : store.flows) {
                    if (page.equals(flow.triggerPage) && !store.finishedFlows.contains(flow.id)) {
                        if (!flow.steps.get(0).isAnchored()) {
                            store.start(flow, currentActivity);
                            return;
                        }
                        wanted.add(new ElementSearchObject(flow.steps.get(0)));
                    }
                }
            }
            if (wanted.isEmpty()) {
                return;
            }
            PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(currentActivity, wanted, present -> {
                if (interrupted || present.isEmpty()) {
                    return;
                }
                FlowStep step = present.get(0).step;
                if (step == InsightsHelper.getInstance().currentStep) {
                    FlowRenderer.render(currentActivity, step, null);
                } else if (store.flowId == null) {
                    store.start(store.getFlow(step.flowId), currentActivity);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
