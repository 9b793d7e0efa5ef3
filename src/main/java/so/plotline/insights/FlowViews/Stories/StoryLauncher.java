/*
 * Opens a story full screen after searching the stored widgets in a background task. show parses
 * each widget's JSON steps, collects every step's stories, and hands the first story with the
 * requested id and at least one slide to open on the main thread. open shows a dialog whose frame
 * swaps in the next slide on each tap and dismisses after the last. Each slide shown goes to
 * recordView, which keeps the largest slide index seen for each story.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.StoryCount;
import so.plotline.insights.Database.StoryDao;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.StoryDetail;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Track;

/**
 * Shows a story of the stored stories widgets full screen from the given slide; a tap moves to the
 * next slide and the last one closes it. The storyview row keeps the highest slide index shown.
 */
public class StoryLauncher {

    public static void show(final Context context, final String storyId, final String slideId) {
        TaskExecutor.execute(new AsyncTask<Void, Void, StoryDetail>() {
            @Override
            public StoryDetail doInBackground(Void... voids) {
                try {
                    List<StoryDetail> details = new ArrayList<>();
                    // Widget data that fails to parse throws, and the catch then ends the whole
                    // search with null, not just that widget.
                    for (WidgetData widget : Plotline.getInstance().getDb().getWidgetDao().getAll()) {
                        JSONArray steps = new JSONArray(widget.data);
                        for (int i = 0; i < steps.length(); i++) {
                            JSONArray stories = steps.getJSONObject(i).optJSONArray("stories");
                            // Steps without a stories array are skipped by the null check in the
                            // loop condition.
                            for (int j = 0; stories != null && j < stories.length(); j++) {
                                details.add(new StoryDetail(stories.getJSONObject(j)));
                            }
                        }
                    }
                    for (StoryDetail detail : details) {
                        // Stories with no slides are passed over, so open never gets an empty
                        // slide list from here.
                        if (detail.id.equals(storyId) && !detail.slides.isEmpty()) {
                            return detail;
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }

            @Override
            public void onPostExecute(StoryDetail story) {
                if (story != null) {
                    // Any negative result from indexOfSlide becomes 0, so the story starts at its
                    // first slide.
                    open(context, story, Math.max(0, story.indexOfSlide(slideId)));
                }
            }
        });
    }

    /**
     * open runs this through AsyncTask.execute, so its database calls stay off the main thread.
     */
    public static void recordView(String storyId, int slideIndex) {
        try {
            StoryDao dao = Plotline.getInstance().getDb().getStoryDao();
            StoryCount row = dao.get(storyId);
            if (row == null) {
                row = new StoryCount();
                row.storyId = storyId;
            }
            // Keeps the maximum: a stored 3 with slide 1 stays 3, a stored 3 with slide 5 becomes
            // 5, and a new row takes the index itself.
            row.viewCount = row.viewCount != null ? Math.max(row.viewCount, slideIndex) : slideIndex;
            row.lastUpdated = System.currentTimeMillis();
            dao.insert(row);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void open(Context context, final StoryDetail story, final int startIndex) {
        try {
            Activity activity = Track.getActivity(context);
            // Without an activity no dialog can be shown, so nothing happens.
            if (activity == null) {
                return;
            }
            final Dialog dialog = new Dialog(activity, R.style.FullScreenDialogStyle);
            final FrameLayout frame = new FrameLayout(activity);
            // A one-element array, so the lambdas can change the current index.
            final int[] index = {startIndex};
            final Runnable showSlide = () -> {
                // Captured before the background task, because a tap may change index[0] before
                // recordView runs.
                final int shown = index[0];
                AsyncTask.execute(() -> recordView(story.id, shown));
                frame.removeAllViews();
                View slide = FlowViewBuilder.buildView(frame.getContext(),
                        FlowScreen.fromJson(story.slides.get(index[0]).optJSONObject("screen")), null, null, false, true);
                // If a slide fails to build, the frame stays empty but still takes taps.
                if (slide != null) {
                    frame.addView(slide);
                }
            };
            // Pre-increment: with three slides, taps from index 0 show 1 and then 2, and the third
            // tap reaches 3 and dismisses.
            frame.setOnClickListener(v -> {
                if (++index[0] < story.slides.size()) {
                    showSlide.run();
                } else {
                    dialog.dismiss();
                }
            });
            // Builds the first slide before the dialog gets its content.
            showSlide.run();
            dialog.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
