/*
 * Takes the measured position of a flow step's anchor element and turns it into the view for that
 * step, or tells the ready callback that nothing will be shown. A missing position, a rect outside
 * the step's margin, or null rects each dismiss the current view, pass null to viewReadyCallback
 * and send a debug event. Otherwise the anchor rect is recorded in the shared anchor state, and a
 * tooltip-style view, a badge or a coachmark is built according to the step type. That result goes
 * to viewReadyCallback together with flowViewHost and flowPopup. All fields are set once in the
 * constructor and only read in onViewReady.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import so.plotline.insights.FlowViews.BadgeView.Badge;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowPopup;
import so.plotline.insights.FlowViews.FlowViewHost;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

/**
 * Listener for when anchor views are ready
 */
public class AnchorViewReadyListener implements PlotlineViewPositionCompleteListener {
    /**
     * Supplies the screen size for the rect, the margin for the filter, the type that picks the
     * view, and the client fragment, element and selector ids used to look up the anchor view.
     */
    public final FlowStep step;
    public final FlowRenderer.ViewReadyCallback viewReadyCallback;
    public final FlowViewHost flowViewHost;
    public final FlowPopup flowPopup;
    public final Activity activity;
    public final FlowRenderer.MarginFilterCallback marginFilterCallback;
    public final FlowRenderer.ActionCallback actionCallback;

    public AnchorViewReadyListener(FlowStep flowStep, FlowRenderer.ViewReadyCallback viewReadyCallback, FlowViewHost flowViewHost, FlowPopup flowPopup, Activity activity, FlowRenderer.MarginFilterCallback marginFilterCallback, FlowRenderer.ActionCallback actionCallback) {
        this.step = flowStep;
        this.viewReadyCallback = viewReadyCallback;
        this.flowViewHost = flowViewHost;
        this.flowPopup = flowPopup;
        this.activity = activity;
        this.marginFilterCallback = marginFilterCallback;
        this.actionCallback = actionCallback;
    }

    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // Read once so that every debug and analytics event from this call carries the same flow
        // id.
        String flowId = Plotline.getInstance().getFlowStore().flowId;
        // A null position means the anchor could not be measured; it is reported under the
        // not-visible code as both a debug event and an analytics event before the step is
        // dropped.
        if (viewPosition == null) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE,
                    MapBuilder.of("stepId", FlowStep.idOf(this.step), "flowId", flowId));
            DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE, new LinkedHashMap(MapBuilder.of("stepId", FlowStep.idOf(this.step), "flowId", flowId)));
            FlowRenderer.dismissCurrent();
            // The callback gets null in place of a view, along with the same host and popup it
            // would get for a real view.
            this.viewReadyCallback.show(null, this.flowViewHost, this.flowPopup);
            return;
        }
        // Two calls to getRect with the same screen size: origPositionRect feeds the margin check,
        // the stored anchor state and the coachmark radius, while positionRect is what the
        // builders and the coachmark Rect receive.
        RectF origPositionRect = viewPosition.getRect(this.step.screen.width, this.step.screen.height);
        final RectF positionRect = viewPosition.getRect(this.step.screen.width, this.step.screen.height);
        // Outside the margin, the filter callback, if any, gets the step id before the current
        // view is dismissed and the callback receives null.
        if (!DensityUtils.isWithinMargin(this.activity, origPositionRect, this.step.margin)) {
            if (this.marginFilterCallback != null) {
                this.marginFilterCallback.onFiltered(this.step.id);
            }
            FlowRenderer.dismissCurrent();
            this.viewReadyCallback.show(null, this.flowViewHost, this.flowPopup);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,
                    MapBuilder.of("stepId", FlowStep.idOf(this.step), "flowId", flowId));
        } else if (positionRect == null || origPositionRect == null) {
            FlowRenderer.dismissCurrent();
            this.viewReadyCallback.show(null, this.flowViewHost, this.flowPopup);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS,
                    MapBuilder.of("stepId", FlowStep.idOf(this.step), "flowId", flowId));
        } else {
            // The original rect is stored before any view is built, so it is in place whichever
            // step type follows.
            FlowRenderer.getAnchorState().lastAnchorRect = origPositionRect;
            // When the step delays rendering and a view is pending, the current view is dismissed
            // 50 ms later on the renderer's handler rather than at once.
            if (this.step.shouldDelayRender && FlowRenderer.pendingView != null) {
                FlowRenderer.handler.postDelayed(new Runnable() {
                    public void run() {
                        FlowRenderer.dismissCurrent();
                    }
                }, 50L);
            }
            View anchorView;
            // Matching is on the exact type string; any type not listed returns without calling
            // viewReadyCallback.
            switch (this.step.type) {
                // These three types share one TooltipView builder, which receives both rects and
                // the action callback.
                case "TOOLTIP":
                case "SPOTLIGHT":
                case "BANNER":
                    TooltipView tooltipView = new TooltipView.Builder(this.activity).setStep(this.step).setPositionRect(positionRect).setOriginalRect(origPositionRect).setActionCallback(this.actionCallback).build();
                    // The anchor lookup is inside the condition, so it runs only when the step
                    // asks to attach its anchor and is not delaying render; a lookup that returns
                    // null leaves the tooltip without an anchor view.
                    if (this.step.attachAnchorView && !this.step.shouldDelayRender && (anchorView = PlotlineInternal.getInstance().getViewPositionCallback().getView(this.activity, this.step.clientFragmentId, this.step.clientElementId, this.step.clientElementSelector)) != null) {
                        tooltipView.setAnchorView(anchorView);
                    }
                    this.viewReadyCallback.show(tooltipView, this.flowViewHost, this.flowPopup);
                    return;
                case "BADGE":
                    // A badge is built only when the legacy-material flag is off; with it on, this
                    // case returns without calling viewReadyCallback.
                    if (!(Plotline.getInstance().getShouldUseLegacyMaterial())) {
                        Badge badge = new Badge(this.activity, PlotlineInternal.getInstance().getViewPositionCallback().getView(this.activity, this.step.clientFragmentId, this.step.clientElementId, this.step.clientElementSelector), this.step, this.actionCallback);
                        this.viewReadyCallback.show(badge, this.flowViewHost, this.flowPopup);
                        return;
                    }
                    return;
                case "COACHMARK":
                    // The coachmark Rect truncates each edge of positionRect to int (left 10.7
                    // becomes 10). The radius is half the original width before DensityUtils
                    // conversion, so a width of 120 gives 60.
                    CoachmarkBuilder coachmarkBuilder = CoachmarkBuilder
                            .create(new Rect((int) positionRect.left, (int) positionRect.top, (int) positionRect.right, (int) positionRect.bottom), "", "")
                            .setRadius((int) DensityUtils.convertDimension((origPositionRect.right - origPositionRect.left) / 2.0F))
                            .setStep(this.step, this.activity).setActionCallback(this.actionCallback);
                    // The coachmark gets the decor view and its android.R.id.content child. The
                    // callback receives the registration listener, which holds the coachmark view
                    // and match-parent layout params, rather than the coachmark view itself.
                    ViewGroup decorView = (ViewGroup) this.activity.getWindow().getDecorView();
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
                    CoachmarkView coachmarkView = new CoachmarkView(this.activity, decorView, rootView, coachmarkBuilder, new CoachmarkActionListener(this));
                    ViewTreeObserverRegistrationListener listener = new ViewTreeObserverRegistrationListener(this, decorView, coachmarkView, params);
                    this.viewReadyCallback.show(listener, this.flowViewHost, this.flowPopup);
                    return;
                default:
                    return;
            }
        }
    }
}
