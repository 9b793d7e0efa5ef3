/*
 * Holds what CoachmarkView reads: the anchor rect, the circle radius, and the step and callback
 * used to build its content. create starts a builder with the rect, and each setter returns the
 * builder so calls can chain.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Rect;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.Models.FlowStep;

/** What a coachmark shows: a circle of radius px around the anchor rect and the step's screen. */
public class CoachmarkBuilder {
    public Rect rect;
    /**
     * In px. CoachmarkView uses it both to cut out the circle and to test whether a tap lands
     * inside it.
     */
    public int radius;
    /**
     * Must be set before CoachmarkView is built, because its constructor reads step.screen.
     */
    public FlowStep step;
    public FlowRenderer.ActionCallback actionCallback;

    public static CoachmarkBuilder create(Rect rect, String title, String description) {
        CoachmarkBuilder builder = new CoachmarkBuilder();
        builder.rect = rect;
        return builder;
    }

    public CoachmarkBuilder setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public CoachmarkBuilder setStep(FlowStep step, Activity activity) {
        this.step = step;
        return this;
    }

    public CoachmarkBuilder setActionCallback(FlowRenderer.ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
        return this;
    }
}
