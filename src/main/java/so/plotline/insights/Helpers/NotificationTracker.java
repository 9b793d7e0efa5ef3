/*
 * Keeps a process-wide map from post id to the RemoteViews and Notification posted under that id.
 * track stores or replaces an id's entry, get returns it or null, and remove drops it. All three
 * synchronize on the class, so different threads can share the map.
 */
package so.plotline.insights.Helpers;

import android.app.Notification;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

// Keeps the views of each posted progress notification, so its bar can be updated and reposted.
public class NotificationTracker {

    /**
     * Holds, in final fields, the views and notification posted under one id.
     */
    public static class Tracked {
        public final RemoteViews expandedViews;
        public final RemoteViews collapsedViews;
        public final Notification notification;

        Tracked(RemoteViews expandedViews, RemoteViews collapsedViews, Notification notification) {
            this.expandedViews = expandedViews;
            this.collapsedViews = collapsedViews;
            this.notification = notification;
        }
    }

    private static final Map<Integer, Tracked> tracked = new HashMap<>();

    public static synchronized void track(int postId, RemoteViews expandedViews, RemoteViews collapsedViews, Notification notification) {
        tracked.put(postId, new Tracked(expandedViews, collapsedViews, notification));
    }

    public static synchronized Tracked get(int postId) {
        return tracked.get(postId);
    }

    public static synchronized void remove(int postId) {
        tracked.remove(postId);
    }
}
