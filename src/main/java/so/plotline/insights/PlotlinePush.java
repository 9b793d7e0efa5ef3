package so.plotline.insights;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.plotline.insights.Database.ShownNotification;
import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * The SDK's push entry point. An app's push service hands it the data of each received push:
 * <pre>PlotlinePush.getInstance().showNotification(context, remoteMessage.getData());</pre>
 * Each push is shown at most once, whether it arrives as a push or through push amplification.
 */
public class PlotlinePush {

    private static PlotlinePush instance;

    /**
     * Created lazily on first use. Synchronized so that concurrent callers get one instance.
     */
    public static synchronized PlotlinePush getInstance() {
        if (instance == null) {
            instance = new PlotlinePush();
        }
        return instance;
    }

    public void showNotification(Context context, Map<String, String> data) {
        try {
            // The application context is passed on because it is held by the background task and
            // the main-thread post. A payload that fails to parse is logged and dropped.
            show(context.getApplicationContext(), PushPayload.fromJson(PlotlineUtils.mapToJson(data)), "push");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void show(Context ctx, PushPayload payload, String provider) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // A push may come before init, in a new process.
                    Plotline.getInstance().initializeDb(ctx);
                    // The insert is ignored for an id already in the table: that push was shown.
                    long row = Plotline.getInstance().getDb().shownNotificationDao()
                            .insert(new ShownNotification(payload.notificationId, System.currentTimeMillis(), provider));
                    // The row is recorded before anything is built or posted. A push that fails
                    // after this point is never shown, even if it arrives again.
                    if (row == -1) {
                        return null;
                    }
                    // The same notificationId always gives the same postId, so notify replaces the
                    // notification instead of adding one. The dismiss receiver cancels by this id.
                    // Distinct ids can share a hashCode.
                    int postId = payload.notificationId.hashCode();
                    // Views are built and images requested on the main thread. A push without a
                    // collapsed layout shows its content collapsed too.
                    new Handler(Looper.getMainLooper()).post(() -> PushViewBuilder.loadImagesThen(ctx, postId, payload,
                            (expanded, collapsed) -> post(ctx, payload, postId, expanded, collapsed != null ? collapsed : expanded)));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    private void post(Context ctx, PushPayload payload, int postId, RemoteViews expanded, RemoteViews collapsed) {
        // With no expanded view nothing is posted, although the push is already recorded as shown.
        if (expanded == null) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating an existing channel id only updates its name. The importance set
                // earlier, or chosen by the user, stays.
                nm.createNotificationChannel(new NotificationChannel(payload.channelId, payload.channelName, NotificationManager.IMPORTANCE_HIGH));
            }
            // Uses the app's icon, or a platform icon when the app declares none.
            int icon = ctx.getApplicationInfo().icon != 0 ? ctx.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, payload.channelId)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            // A positive progress duration hands posting to PushViewBuilder, which receives both
            // views itself.
            if (payload.progressDurationMs > 0) {
                PushViewBuilder.showProgressNotification(ctx, expanded, collapsed, builder, nm, postId, payload.progressDurationMs);
                return;
            }
            builder.setCustomBigContentView(expanded);
            builder.setCustomContentView(collapsed);
            nm.notify(postId, builder.build());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Callback data of a push click, handed to the app's redirect listener.
    public void sendClickData(JSONObject data) {
        try {
            // With no redirect listener, the click data is dropped.
            if (Plotline.getInstance().getPlotlineRedirectListener() == null) {
                return;
            }
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                // Any exception while copying drops the whole map, and the listener is not called.
                map.put(key, data.getString(key));
            }
            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
