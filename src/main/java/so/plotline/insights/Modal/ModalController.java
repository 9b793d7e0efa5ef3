/*
 * Shows a campaign's ModalConfig as a sequence of screens inside a Dialog with a transparent
 * background, on the activity that Plotline reports as resumed. The calls must come in order:
 * prepare() takes the activity and builds screen 0 into a FrameLayout, and show() does nothing
 * unless both exist and no other modal is current. FlowViewBuilder builds each screen and sends
 * its actions to onAction. onAction moves to the next screen on NEXT and closes the dialog on
 * DISMISS, on isDismissed, or when it steps past the last screen. The static current field lets
 * only one modal show at a time: show sets it, and onDismissed clears it, resets the study-shown
 * flag and tracks a dismissed event with load timings.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.ModalConfig;
import so.plotline.insights.Plotline;

/** A campaign's modal in a dialog on the resumed activity; NEXT moves through its screens. */
public class ModalController {
    // The modal on screen, or null.
    public static ModalController current;

    public final ModalConfig config;
    /**
     * The position in config.screens of the screen on display; it changes only when showScreen
     * succeeds.
     */
    public int index = 0;
    public Activity activity;
    public FrameLayout content;
    public Dialog dialog;

    public ModalController(ModalConfig config) {
        this.config = config;
    }

    // Builds the first screen on the resumed activity.
    public void prepare() {
        try {
            activity = Plotline.getInstance().getResumedActivity();
            // With no resumed activity, content stays null, so a later show() returns without
            // doing anything.
            if (activity == null) {
                return;
            }
            content = new FrameLayout(activity);
            if (!showScreen(0)) {
                // If the first screen can't be built, content is dropped, so show() becomes a
                // no-op.
                content = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Needs activity and content from prepare(). Returns false and keeps the current screen and
     * index when i is past the end or the builder gives null; with 3 screens, showScreen(3)
     * returns false.
     */
    public boolean showScreen(int i) {
        if (i >= config.screens.size()) {
            return false;
        }
        View view = FlowViewBuilder.buildView(activity, config.screens.get(i), null, this::onAction, false, false);
        if (view == null) {
            return false;
        }
        index = i;
        content.removeAllViews();
        content.addView(view);
        return true;
    }

    public void show() {
        // A non-null current means another modal is on screen, so this one isn't shown on top of
        // it.
        if (activity == null || content == null || current != null) {
            return;
        }
        try {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Every dismissal, whether from dismiss() or from the dialog itself, reaches
            // onDismissed through this listener.
            dialog.setOnDismissListener(d -> onDismissed());
            dialog.show();
            // current is set only after dialog.show() has succeeded, so a failed show leaves room
            // for another modal.
            current = this;
            Plotline.getInstance().setStudyShown(true);
            Plotline.getInstance().getJourneyStore().shownIds.add(config.campaignId);
            PlotlineUtils.recordLoadEnd(config.campaignId);
            PlotlineUtils.trackEvent("Plotline Modal Shown", new JSONObject().put("campaignId", config.campaignId), null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Web view actions arrive on the JavaScript bridge thread, so the effect runs on the UI thread.
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        activity.runOnUiThread(() -> {
            String next = FlowViewBuilder.runAction(activity, effect, target, platform, requireDismiss);
            if (FlowViewBuilder.NEXT.equals(next)) {
                // On the last screen NEXT has nowhere to go, so the modal closes instead.
                if (!showScreen(index + 1)) {
                    dismiss();
                }
            } else if (FlowViewBuilder.DISMISS.equals(next) || isDismissed) {
                dismiss();
            }
        });
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void onDismissed() {
        // Only the controller that is current clears the shared state, so an older controller's
        // dismissal can't reset another modal's state.
        if (current == this) {
            current = null;
            Plotline.getInstance().setStudyShown(false);
        }
        try {
            JSONObject props = new JSONObject().put("campaignId", config.campaignId);
            Pair<Long, Long> times = PlotlineUtils.computeLoadTimes(config.campaignId);
            // Null means no timings were recorded, and the event is sent with only campaignId.
            if (times != null) {
                props.put("timeToPresent", times.first);
                props.put("timeApiToDismiss", times.second);
            }
            PlotlineUtils.trackEvent("Plotline Modal Dismissed", props, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
