/*
 * Holds the resumed activity through a weak reference, set on each resume. On pause it is cleared
 * only if the pausing activity is still the one held. The current fragments are taken from that
 * activity. dismissStudy is static and can be called from any thread, because it posts its work to
 * the main looper. The remaining lifecycle and component callbacks do nothing.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.ModalController;

/** Follows the app's activities: keeps the resumed one, whose fragments are the current ones. */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    // The study sheet on screen, set by whoever shows it; closed by dismissStudy.
    public static Dialog currentStudy;

    /**
     * Weak, so a finished activity can still be collected; it starts empty, so getResumedActivity
     * returns null until the first resume.
     */
    public WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    public void setCurrentActivity(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    public Activity getResumedActivity() {
        return resumedActivity.get();
    }

    /**
     * Only a FragmentActivity has support fragments; for any other activity, or none, a new empty
     * list is returned.
     */
    public List<Fragment> getCurrentFragments() {
        Activity activity = getResumedActivity();
        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        }
        return new ArrayList<>();
    }

    /** Closes what the SDK shows (a study, a flow step, a modal), on the main thread. */
    public static void dismissStudy() {
        // The close steps run in order inside one try. If one throws, the later ones are skipped:
        // for example, a failing dialog dismiss leaves the flow step and the modal shown and the
        // study flag unchanged.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (currentStudy != null && currentStudy.isShowing()) {
                    currentStudy.dismiss();
                }
                // Cleared even when the dialog was not showing, so a stale dialog is never kept.
                currentStudy = null;
                FlowRenderer.dismissCurrent();
                if (ModalController.current != null) {
                    ModalController.current.dismiss();
                }
                Plotline.getInstance().setStudyShown(false);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        setCurrentActivity(activity);
        // A page-capture user's button follows them to each screen.
        InsightsHelper.updatePageCapture(Plotline.getInstance().getIdentityManager().getUserId());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The identity check means a pause that arrives after another activity has resumed leaves
        // the newer one in place.
        if (getResumedActivity() == activity) {
            resumedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
