/*
 * Holds the studies by id and opens one as a bottom sheet when a tracked event is among its
 * triggers. showStudyForEvent moves to the main thread, checks the global gates, and takes the
 * first matching study in config order. show then builds its web views, waits until every image
 * and Lottie file has loaded or failed, and only then opens the sheet. Plotline's studyLoading
 * flag covers that wait so a second event cannot start another study meanwhile, and studyShown
 * marks an open sheet.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieCompositionFactory;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import so.plotline.insights.ActivityCallback;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Plotline;

/**
 * The config's studies by id. Track.trackEvent calls
 * Plotline.getInstance().getStudyStore().showStudyForEvent(eventName) for every tracked event;
 * the sheet shown is ActivityCallback.currentStudy, which ActivityCallback.dismissStudy() closes.
 */
public class StudyStore {
    /**
     * Insertion order is config order, which decides the winner when several studies share a
     * trigger; a repeated studyId replaces the value but keeps the first entry's position.
     */
    public LinkedHashMap<String, StudyState> studies = new LinkedHashMap<>();

    /**
     * Adds to the map without clearing it first; a null array loads nothing.
     */
    public void load(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject study = json.optJSONObject(i);
            if (study != null) {
                StudyState state = new StudyState(study);
                studies.put(state.studyId, state);
            }
        }
    }

    public void clear() {
        studies.clear();
    }

    /** Shows, on the resumed activity, the first study that the event triggers. */
    public void showStudyForEvent(String eventName) {
        // Posted to the main looper so any thread may call this; the gates below are read when the
        // post runs, not when the event arrives.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Plotline plotline = Plotline.getInstance();
                // Nothing opens while a study is shown or loading, after the flows limit is
                // exceeded, or when STUDY steps are disabled.
                if (plotline.getStudyShown() || plotline.studyLoading || plotline.hasExceededFlowsLimit()
                        || Plotline.getDisabledStepTypes().contains("STUDY")) {
                    return;
                }
                for (StudyState study : studies.values()) {
                    // A triggered study with no questions is passed over and the search goes on.
                    if (study.triggers.contains(eventName) && !study.questions.isEmpty()) {
                        show(study);
                        return;
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    private void show(StudyState study) {
        Activity activity = Plotline.getInstance().getResumedActivity();
        // With no resumed activity the event is dropped, and studyLoading is never set, so nothing
        // is left blocked.
        if (activity == null) return;
        Plotline.getInstance().studyLoading = true;
        // Its preload web-view questions are built (and load) now, kept when the sheet detaches them.
        for (FlowScreen screen : StudyBottomSheet.getWebViewQuestions(study.questions)) {
            screen.preloadedView = new PlotlineWebView(activity, screen);
            screen.preloadedView.setPreloaded(true);
        }
        // The study opens once each of its images and Lottie animations is loaded or has failed.
        List<String> urls = StudyBottomSheet.collectImageUrls(study.questions, study.thankYouImageUrl);
        List<String> lottieUrls = StudyBottomSheet.getLottieUrls(study.questions);
        // One count per asset: for example, two images and one Lottie file give 3, and the third
        // callback opens the sheet.
        AtomicInteger pending = new AtomicInteger(urls.size() + lottieUrls.size());
        Runnable open = () -> {
            Plotline.getInstance().studyLoading = false;
            // studyLoading is cleared before this check, so a finished activity or an already
            // shown study does not leave later studies blocked.
            if (activity.isFinishing() || Plotline.getInstance().getStudyShown()) return;
            try {
                Plotline.getInstance().setStudyShown(true);
                Plotline.getInstance().incrementSessionCount();
                StudyBottomSheet sheet = StudyBottomSheet.create(activity, study.studyId, study.questions, study.showThankYouScreen,
                        study.thankYouScreenText, study.hidePlotline, study.thankYouImageUrl, study.thankYouImageWidth);
                ActivityCallback.currentStudy = sheet;
                sheet.show();
            } catch (Exception e) {
                // If building or showing the sheet throws, the shown flag is reset so that later
                // events can still open a study.
                Plotline.getInstance().setStudyShown(false);
                DebugHelper.logException(e);
            }
        };
        // With no assets to wait for, the sheet opens at once in this main-thread call.
        if (pending.get() == 0) {
            open.run();
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        Runnable loaded = () -> {
            // Load callbacks may come on other threads; the atomic decrement lets only the last
            // one post open to the main thread.
            if (pending.decrementAndGet() == 0) main.post(open);
        };
        for (String url : lottieUrls) {
            LottieCompositionFactory.fromUrl(activity, url)
                    .addListener(composition -> loaded.run())
                    .addFailureListener(e -> loaded.run());
        }
        for (String url : urls) {
            DensityUtils.preloadResource(url, activity, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    loaded.run();
                    // Returning false lets Glide go on with its normal handling of the result.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loaded.run();
                    return false;
                }
            });
        }
    }
}
