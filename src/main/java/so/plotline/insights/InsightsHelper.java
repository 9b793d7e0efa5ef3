package so.plotline.insights;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Modal.ModalController;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Tasks.SessionReplayManager;

/** The step on screen, finding the app's elements, and what the SDK shows outside of studies. */
public class InsightsHelper {
    public static InsightsHelper instance;

    // The running flow's current step, or null.
    public FlowStep currentStep;

    public interface ActionCallback {
        void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }

    public interface CurrentPageListener {
        void onPageChanged(String page);
    }

    public static InsightsHelper getInstance() {
        if (instance == null) {
            instance = new InsightsHelper();
        }
        return instance;
    }

    public static String getCurrentStepId() {
        return FlowStep.idOf(getInstance().currentStep);
    }

    /**
     * The anchor in the named fragment (by simple class name), or in the activity when no fragment
     * is named; null when it is missing, overlapped by another fragment or covered by another view.
     */
    public static View findElementView(Activity activity, String fragmentId, String viewId, ClientElementSelector clientElementSelector) {
        if (activity == null) {
            return null;
        }
        try {
            View container = activity.getWindow().getDecorView();
            if (fragmentId != null && !fragmentId.isEmpty()) {
                // Cleared first, so a named fragment that is not visible is not searched as the
                // whole window.
                container = null;
                for (Fragment fragment : PlotlineUtils.getAllFragments()) {
                    // The first visible fragment with that simple name is used; others of the same
                    // class are skipped.
                    if (fragment.isVisible() && fragment.getView() != null && fragmentId.equals(fragment.getClass().getSimpleName())) {
                        container = fragment.getView();
                        break;
                    }
                }
            }
            View view = PlotlineUtils.findPlotlineView(activity, container, viewId, clientElementSelector);
            if (view == null) {
                return null;
            }
            // Each check runs only when its config flag is on, and overlap is checked before
            // occlusion.
            if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                if (PlotlineUtils.isOverlappedByFragment(view, fragmentId, PlotlineUtils.captureFragmentRects())) {
                    return null;
                }
            }
            if (Plotline.getInstance().getShouldDetectOccludedViews() && PlotlineUtils.isAnchorCovered(view)) {
                DebugHelper.log("Element " + viewId + " is occluded by another view");
                return null;
            }
            return view;
        } catch (Exception e) {
            // Any failure counts as not found.
            DebugHelper.logException(e);
            return null;
        }
    }

    // Shows a campaign's modal on the resumed activity.
    public void show(ModalController modal) {
        modal.show();
    }

    // The page-capture button for a user in the config's "pageCaptureUsers".
    // A press uploads a screenshot of the page with the positions of its elements.
    public static void updatePageCapture(String userId) {
        try {
            final Activity activity = Plotline.getInstance().getResumedActivity();
            if (activity == null) return;
            // The button is in a window of its own over the activity, so a capture holds the app's screen only.
            final View decor = activity.getWindow().getDecorView();
            // The popup is kept in the decor view's tag, so each activity window has at most one.
            PopupWindow existing = (PopupWindow) decor.getTag(R.id.plotlinefloatingbutton_capture_button);
            JSONObject users = Plotline.getInstance().getPageCaptureUsers();
            // On the next call, a user who is no longer listed loses the button.
            if (users == null || userId == null || !users.has(userId)) {
                if (existing != null) existing.dismiss();
                decor.setTag(R.id.plotlinefloatingbutton_capture_button, null);
                return;
            }
            // Already shown for this activity, so nothing more is needed.
            if (existing != null) return;
            ImageButton button = new ImageButton(activity);
            button.setId(R.id.plotlinefloatingbutton_capture_button);
            button.setImageResource(android.R.drawable.ic_menu_camera);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF3F51B5);
            button.setBackground(circle);
            // 56 dp in px; for example, density 3 gives 168, placed 56 px in from the corner.
            int size = (int) (56 * PlotlineUtils.getDensity());
            button.setOnClickListener(v -> {
                // The page is read at tap time, before the asynchronous capture, so the upload
                // names the page that was tapped.
                final String page = Plotline.getInstance().getCurrentPage();
                PlotlineInternal.captureScreen(activity, bitmap -> {
                    if (bitmap == null) return;
                    PlotlineInternal.getInstance().getViewPositionCallback().getAllElements(activity, elements ->
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                                    ClickTracker.sendPageCapture(page, SessionReplayManager.toBase64(bitmap), elements)));
                });
            });
            PopupWindow popup = new PopupWindow(button, size, size);
            decor.setTag(R.id.plotlinefloatingbutton_capture_button, popup);
            // Posted: a window is added once the activity's own is there.
            decor.post(() -> popup.showAtLocation(decor, Gravity.BOTTOM | Gravity.END, size / 3, size / 3));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
