/*
 * Adds a coachmark view to a root view group, waiting for a first layout when the root has no
 * width yet. attach either adds the view at once or registers this object as a global layout
 * listener. onGlobalLayout removes the listener and adds the view only if InsightsHelper's current
 * step is still the owner's step and the view has no parent. detach removes both the listener and
 * the view, so it can run whichever branch attach took.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowPopup;
import so.plotline.insights.FlowViews.FlowViewHost;

/**
 * Puts a coachmark on the window's root view: at once when the root is laid out, else on its
 * first layout (unless the flow has moved past the step by then).
 */
public class ViewTreeObserverRegistrationListener implements FlowRenderer.StepView, ViewTreeObserver.OnGlobalLayoutListener {
    public final AnchorViewReadyListener owner;
    public final ViewGroup rootView;
    public final CoachmarkView coachmarkView;
    public final ViewGroup.LayoutParams params;

    public ViewTreeObserverRegistrationListener(AnchorViewReadyListener owner, ViewGroup rootView, CoachmarkView coachmarkView, ViewGroup.LayoutParams params) {
        this.owner = owner;
        this.rootView = rootView;
        this.coachmarkView = coachmarkView;
        this.params = params;
    }

    @Override
    public void attach(FlowViewHost host, FlowPopup popup) {
        if (rootView.getWidth() > 0) {
            rootView.addView(coachmarkView, params);
        } else {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The parent check matters because Android's addView throws when the child already has a
        // parent, for example when attach already added it.
        if (InsightsHelper.getInstance().currentStep == owner.step && coachmarkView.getParent() == null) {
            rootView.addView(coachmarkView, params);
        }
    }

    @Override
    public void detach() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rootView.removeView(coachmarkView);
    }
}
