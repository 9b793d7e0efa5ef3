package so.plotline.insights;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationTracker;

// Fired each second by the alarm that showProgressNotification sets: the bar of the tracked
// notification shows the share of its duration still left, until the end time is reached.
public class ProgressUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int postId = intent.getIntExtra("postId", -1);
            NotificationTracker.Tracked tracked = NotificationTracker.get(postId);
            if (tracked == null) {
                return;
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapped, dismissed or swiped away, the push is no longer active: its updates stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isActive(nm, postId)) {
                NotificationTracker.remove(postId);
                return;
            }
            long durationMs = intent.getLongExtra("durationMs", 0L);
            long now = System.currentTimeMillis();
            long remaining = Math.max(0L, intent.getLongExtra("endTime", now) - now);
            int progress = durationMs > 0 ? (int) (remaining * 100 / durationMs) : 0;

            // Copies of the push's views with the current progress alone, so the views don't grow.
            tracked.notification.bigContentView = withProgress(tracked.expandedViews, progress);
            if (tracked.collapsedViews != null) {
                tracked.notification.contentView = withProgress(tracked.collapsedViews, progress);
            }
            nm.notify(postId, tracked.notification);

            if (remaining <= 0) {
                NotificationTracker.remove(postId);
                return;
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, postId, new Intent(intent),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 1000L, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, now + 1000L, pi);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    private static RemoteViews withProgress(RemoteViews views, int progress) {
        RemoteViews copy = views.clone();
        copy.setProgressBar(R.id.pl_timer_progress, 100, progress, false);
        return copy;
    }

    private static boolean isActive(NotificationManager nm, int postId) {
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            if (shown.getId() == postId) {
                return true;
            }
        }
        return false;
    }
}
