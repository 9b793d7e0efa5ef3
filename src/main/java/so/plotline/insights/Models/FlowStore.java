package so.plotline.insights.Models;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * The flows of the config's "flows": {"id", "triggerEvent" or "triggerPage", "steps": [...]}.
 * Event trigger entry point, called by Track's campaign hook: onEvent(eventName), i.e.
 * Plotline.getInstance().getFlowStore().onEvent(eventName). A page-triggered flow starts when
 * ElementSearchTask finds its first step's anchor on that page. A flow runs once per session.
 */
public class FlowStore {
    // The running flow's id, or null.
    public String flowId;
    /**
     * Every flow here has at least one step, because load drops empty ones. start relies on this
     * for steps.get(0).
     */
    public List<Flow> flows = new ArrayList<>();
    /**
     * Flow ids that have ended this session; start refuses them again.
     */
    public Set<String> finishedFlows = new HashSet<>();

    public static class Flow {
        public String id;
        public String triggerEvent;
        public String triggerPage;
        public List<FlowStep> steps = new ArrayList<>();
    }

    /**
     * Appends to the list. An entry without "id" or "steps" throws, is logged and skipped, and the
     * others still load.
     */
    public void load(JSONArray flowsJson) {
        for (int i = 0; i < flowsJson.length(); i++) {
            try {
                JSONObject json = flowsJson.getJSONObject(i);
                Flow flow = new Flow();
                flow.id = json.getString("id");
                flow.triggerEvent = json.optString("triggerEvent", null);
                String page = json.optString("triggerPage", null);
                // Gets the same "a:" prefix as FlowStep.allowedPages, so the two compare equal.
                flow.triggerPage = page == null || page.startsWith("a:") ? page : "a:" + page;
                JSONArray steps = json.getJSONArray("steps");
                for (int j = 0; j < steps.length(); j++) {
                    flow.steps.add(new FlowStep(steps.getJSONObject(j), flow.id));
                }
                if (!flow.steps.isEmpty()) {
                    flows.add(flow);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Only the flow list is emptied. finishedFlows and flowId are kept.
     */
    public void clear() {
        flows.clear();
    }

    // May run on a background thread; the flow starts on the main thread.
    public void onEvent(String eventName) {
        // Loops over a copy, so the list may change while the loop runs. Only the first flow with
        // this trigger event is tried; if it can't start, no later flow is tried.
        for (final Flow flow : new ArrayList<>(flows)) {
            if (eventName.equals(flow.triggerEvent)) {
                // The resumed activity is read when the post runs, not when the event arrives.
                new Handler(Looper.getMainLooper()).post(() -> start(flow, Plotline.getInstance().getResumedActivity()));
                return;
            }
        }
    }

    // Only one flow runs at a time, never over a study, and not past the session's flows limit.
    public void start(Flow flow, Activity activity) {
        if (flow == null || activity == null || flowId != null || finishedFlows.contains(flow.id)
                || Plotline.getInstance().getStudyShown() || Plotline.getInstance().hasExceededFlowsLimit()
                || !FlowRenderer.canShow(flow.steps.get(0))) {
            return;
        }
        // Set before rendering, so a nested start call during render is refused.
        flowId = flow.id;
        FlowRenderer.render(activity, flow.steps.get(0), null);
    }

    /**
     * Marks the running flow finished for the session. Calling end with no flow running only
     * leaves flowId null.
     */
    public void end() {
        if (flowId != null) {
            finishedFlows.add(flowId);
        }
        flowId = null;
    }

    public Flow getFlow(String id) {
        for (Flow flow : flows) {
            if (flow.id.equals(id)) {
                return flow;
            }
        }
        return null;
    }

    // The step named by target, else the one after the given step; null at the flow's end.
    public FlowStep nextStep(FlowStep step, String target) {
        Flow flow = getFlow(step.flowId);
        if (flow == null) {
            return null;
        }
        for (FlowStep candidate : flow.steps) {
            if (target != null && !target.isEmpty() && target.equals(candidate.id)) {
                return candidate;
            }
        }
        int index = flow.steps.indexOf(step);
        return index >= 0 && index + 1 < flow.steps.size() ? flow.steps.get(index + 1) : null;
    }
}
