/*
 * Shows a step as a Material badge pinned to its anchor view, and turns a tap on that anchor into
 * the step's NEXT action. The constructor prepares the drawable and its number. attach pins the
 * badge and adds the touch listener, and detach takes both off the same anchor.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.FlowPopup;
import so.plotline.insights.FlowViews.FlowViewHost;
import so.plotline.insights.Models.FlowStep;

/**
 * A Material badge on the anchor view (with the number of the step's screen text, if any).
 * Tapping the anchor takes the step's NEXT effect; the app's own click still happens.
 */
public class Badge implements FlowRenderer.StepView {
    public final View anchor;
    public final FlowStep step;
    public final FlowRenderer.ActionCallback actionCallback;
    public final BadgeDrawable badgeDrawable;

    public Badge(Activity activity, View anchor, FlowStep step, FlowRenderer.ActionCallback actionCallback) {
        this.anchor = anchor;
        this.step = step;
        this.actionCallback = actionCallback;
        this.badgeDrawable = BadgeDrawable.create(activity);
        // Only one to six digits become a number, so parseInt cannot overflow an int. Any other
        // text leaves the badge without a number. step.screen must not be null.
        if (step.screen.text != null && step.screen.text.matches("\\d{1,6}")) {
            badgeDrawable.setNumber(Integer.parseInt(step.screen.text));
        }
    }

    @SuppressLint({"UnsafeOptInUsageError", "ClickableViewAccessibility"})
    @Override
    public void attach(FlowViewHost host, FlowPopup popup) {
        if (anchor == null) {
            return;
        }
        BadgeUtils.attachBadgeDrawable(badgeDrawable, anchor);
        // This replaces any touch listener the anchor already had.
        anchor.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                actionCallback.onAction(step.id, "", "NEXT", "", "ANDROID", true, false);
            }
            // Returning false leaves the event unconsumed, so the anchor still handles the tap and
            // its click fires.
            return false;
        });
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void detach() {
        if (anchor == null) {
            return;
        }
        anchor.setOnTouchListener(null);
        BadgeUtils.detachBadgeDrawable(badgeDrawable, anchor);
    }
}
