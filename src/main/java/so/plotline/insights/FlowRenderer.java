package so.plotline.insights;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowPopup;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewHost;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.FlowStep;

/**
 * Puts flow steps on screen, on the main thread. Anchored steps (TOOLTIP, SPOTLIGHT, BANNER,
 * BADGE, COACHMARK) ask the position callback for their anchor and are built by
 * AnchorViewReadyListener; other steps show their screen in a FlowPopup. A step's NEXT effect
 * moves the flow to its next step, its DISMISS effect (or a last NEXT) ends the flow.
 */
public class FlowRenderer {
    // Delayed steps are drawn after the 50 ms in which AnchorViewReadyListener removes the old view.
    public static final long RENDER_DELAY_MS = 100L;

    // What the current step has on screen, removed by dismissCurrent.
    public static StepView pendingView;
    /**
     * All work is posted to the main looper, so views are touched on the UI thread whichever
     * thread calls in.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final AnchorState anchorState = new AnchorState();
    // Ends the flow on a back press while a step shows, unless the app turned the listener off.
    public static OnBackPressedCallback backPressedCallback;

    public static class AnchorState {
        public RectF lastAnchorRect;
    }

    // A step's view put on screen: a TooltipView, a Badge, a coachmark or a FlowPopup.
    public interface StepView {
        /**
         * A non-anchored step gets a null host and its own FlowPopup as popup.
         */
        void attach(FlowViewHost host, FlowPopup popup);

        void detach();
    }

    public interface ViewReadyCallback {
        // A null view means nothing is shown for the step.
        void show(StepView view, FlowViewHost host, FlowPopup popup);
    }

    public interface MarginFilterCallback {
        void onFiltered(String stepId);
    }

    public interface ActionCallback extends InsightsHelper.ActionCallback {
    }

    public static AnchorState getAnchorState() {
        return anchorState;
    }

    // Steps don't show while the SDK is disabled, flows are off, or their type is disabled.
    public static boolean canShow(FlowStep step) {
        Plotline plotline = Plotline.getInstance();
        // Checked again when the view is ready, because these settings may change while the view
        // is built.
        return !plotline.getShouldDisablePlotline() && plotline.getShouldEnableFlows()
                && !Plotline.getDisabledStepTypes().contains(step.type);
    }

    public static void render(final Activity activity, final FlowStep step, MarginFilterCallback marginFilterCallback) {
        // Returns early with the current view left in place: nothing is dismissed.
        if (activity == null || step == null || !canShow(step)) {
            return;
        }
        // Set before the view is built; the later callbacks compare against it to drop stale
        // steps.
        InsightsHelper.getInstance().currentStep = step;
        // Callbacks may come from any thread, so onAction is posted to the main thread. stepId and
        // isDismissed are ignored in favour of the captured step.
        ActionCallback actionCallback = (stepId, action, effect, target, platform, requireDismiss, isDismissed) ->
                handler.post(() -> onAction(activity, step, effect, target, platform, requireDismiss));
        ViewReadyCallback viewReadyCallback = (view, host, popup) -> {
            if (view == null) {
                return;
            }
            Runnable put = () -> {
                // The flow may have moved on, or been turned off, while the view was built.
                if (InsightsHelper.getInstance().currentStep != step || !canShow(step)) {
                    return;
                }
                // The old view is removed only at this point, so it stays up while the next one is
                // being built.
                dismissCurrent();
                view.attach(host, popup);
                pendingView = view;
                Plotline.getInstance().setStudyShown(true);
                // Each shown step registers a new back callback; dismissCurrent has just removed
                // the previous one.
                listenForBackPress(activity);
                trackStep("Plotline Flow Step Shown", step, null);
            };
            if (step.shouldDelayRender) {
                handler.postDelayed(put, RENDER_DELAY_MS);
            } else {
                put.run();
            }
        };
        try {
            if (step.isAnchored()) {
                // The app's position callback finds the anchor, and the listener builds the step's
                // view once the anchor is known.
                PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, step.clientFragmentId, step.clientElementId, step.clientElementSelector,
                        new AnchorViewReadyListener(step, viewReadyCallback, new FlowViewHost(activity), null, activity, marginFilterCallback, actionCallback));
            } else {
                // A non-anchored step is built here synchronously from its screen.
                View view = FlowViewBuilder.buildView(activity, step.screen, step, actionCallback, false, false);
                if (view == null) {
                    // A screen that builds nothing ends the whole flow instead of leaving it stuck
                    // on this step.
                    endFlow();
                    return;
                }
                FlowPopup popup = new FlowPopup(activity, view);
                viewReadyCallback.show(popup, null, popup);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // The effect runs (FlowViewBuilder.runAction); NEXT goes to the target step or the next one.
    public static void onAction(Activity activity, FlowStep step, String effect, String target, String platform, boolean requireDismiss) {
        // Actions from a step that is no longer current are dropped, such as a late tap after the
        // flow has moved on.
        if (InsightsHelper.getInstance().currentStep != step) {
            return;
        }
        // Tracked before the effect runs, so this event comes before the next step's Shown event.
        trackStep("Plotline Flow Step Action", step, effect);
        // Any result other than NEXT or DISMISS leaves the step as it is.
        String then = FlowViewBuilder.runAction(activity, effect, target, platform, requireDismiss);
        if (FlowViewBuilder.NEXT.equals(then)) {
            FlowStep next = Plotline.getInstance().getFlowStore().nextStep(step, target);
            // A null next step means the flow has no more steps.
            if (next == null) {
                endFlow();
            } else {
                // The next step replaces the current view only once its own view is ready.
                render(activity, next, null);
            }
        } else if (FlowViewBuilder.DISMISS.equals(then)) {
            endFlow();
        }
    }

    // Removes what the current step shows; the flow itself goes on (its anchor may come back).
    public static void dismissCurrent() {
        if (pendingView == null) {
            return;
        }
        try {
            // A detach failure is logged, and the state below is still reset.
            pendingView.detach();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        pendingView = null;
        if (backPressedCallback != null) {
            // Removed so that back presses go to the app again once no step is shown.
            backPressedCallback.remove();
            backPressedCallback = null;
        }
        Plotline.getInstance().setStudyShown(false);
    }

    // With passthrough on, the back press also goes on to the app once the flow has ended.
    public static void listenForBackPress(final Activity activity) {
        // Only a ComponentActivity has an OnBackPressedDispatcher; other activities get no back
        // handling.
        if (!(activity instanceof ComponentActivity) || Plotline.getInstance().getShouldDisableBackPressedListener()) {
            return;
        }
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // endFlow removes this callback first, so the re-dispatched press reaches the
                // app's handlers and does not come back here.
                endFlow();
                if (Plotline.getInstance().getShouldPassthroughBackClicked()) {
                    ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backPressedCallback);
    }

    // A step's event, as studies and modals track theirs; its type only while shouldSendStepTypeInEvents is on.
    public static void trackStep(String event, FlowStep step, String effect) {
        try {
            // putOpt skips a null effect, so Shown events carry only flowId and stepId.
            JSONObject props = new JSONObject().put("flowId", step.flowId).put("stepId", step.id).putOpt("effect", effect);
            if (Plotline.getInstance().getShouldSendStepTypeInEvents()) {
                props.put("stepType", step.type);
            }
            PlotlineUtils.trackEvent(event, props, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void endFlow() {
        // The view goes first, then the current step, then the store; after that, late actions
        // from the old step are dropped by onAction.
        dismissCurrent();
        InsightsHelper.getInstance().currentStep = null;
        Plotline.getInstance().getFlowStore().end();
    }
}
