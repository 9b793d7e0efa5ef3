/*
 * Loads view counts for the given stories from the database on a background thread, then hands a
 * map from story id to count to the listener in onPostExecute, which AsyncTask runs on the main
 * thread. Errors and a null query result both leave an empty map, so the listener gets a non-null
 * map.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/**
 * Async Task that loads the view counts of the given stories from the database
 */

public class StoryViewDataTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    public final List<Story> stories;
    public final StoryViewDataListener storyViewDataListener;
    public StoryViewDataTask(List<Story> stories, StoryViewDataListener storyViewDataListener) {
        this.stories = stories;
        this.storyViewDataListener = storyViewDataListener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        Map<String, Integer> returnedValue = new HashMap<>();
        try {
            // All ids go into a single getViewCounts query rather than one query per story.
            List<String> storyIds = new ArrayList<>();
            for (Story story : stories) {
                storyIds.add(story.id);
            }
            List<StoryCount> storyCounts = Plotline.getInstance().getDb().getStoryDao().getViewCounts(storyIds);
            if (storyCounts != null) {
                // Stories with no row are left out of the map rather than set to zero; if two rows
                // share an id, the later row wins.
                Map<String, Integer> countMap = new HashMap<>();
                for (StoryCount sc : storyCounts) {
                    countMap.put(sc.storyId, sc.viewCount);
                }
                returnedValue = countMap;
            }
        } catch (Exception e) {
            DebugHelper.logError(e);
        }
        return returnedValue;
    }

    @Override
    public void onPostExecute(Map<String, Integer> storyViewData) {
        super.onPostExecute(storyViewData);
        // The listener is optional; without one, the loaded counts are dropped.
        if (storyViewDataListener != null) {
            storyViewDataListener.onDataLoaded(storyViewData);
        }
    }

    public interface StoryViewDataListener {
        void onDataLoaded(Map<String, Integer> data);
    }
}
