/*
 * Takes everything it needs from the intent extras and passes the ids to ClickTracker.trackClick,
 * which can fall back to saved settings when the SDK is not initialized in this process.
 */
package so.plotline.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ClickTracker;

// A DISMISS click on a push view: cancels the notification and records the dismissal.
public class PlotlinePushDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int postId = intent.getIntExtra("postId", -1);
            // -1 marks a missing postId extra; the dismissal is still tracked when there is no
            // notification to cancel.
            if (postId != -1) {
                NotificationManagerCompat.from(context).cancel(postId);
            }
            ClickTracker.trackClick(context, intent.getStringExtra("notificationId"),
                    intent.getStringExtra("campaignId"), "dismiss", intent.getStringExtra("action"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
