package so.plotline.insights.Tasks;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.PlotlinePush;

// Asks the server for the pushes this device should have received and shows those not yet
// shown (PlotlinePush skips any already in shown_notifications), once on schedule and then
// every intervalSeconds while started.
public class PushAmplifier {

    private static PushAmplifier instance;
    private PushAmplificationConfig config = PushAmplificationConfig.fromJson(null);
    private ScheduledExecutorService timer;

    public static synchronized PushAmplifier getInstance() {
        if (instance == null) {
            instance = new PushAmplifier();
        }
        return instance;
    }

    public void setConfig(Context context, PushAmplificationConfig config) {
        this.config = config;
    }

    public void schedule(Context context, String reason) {
        if (!config.enabled) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        ClickTracker.fetchPushAmplification(reason, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray pushes = response.getJSONObject("data").optJSONArray("pushes");
                    for (int i = 0; pushes != null && i < pushes.length(); i++) {
                        PlotlinePush.getInstance().show(appContext, PushPayload.fromJson(pushes.getJSONObject(i)), "amplification");
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        });
    }

    public synchronized void start(Context context) {
        if (timer != null || config.intervalSeconds <= 0) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> schedule(appContext, "interval"),
                config.intervalSeconds, config.intervalSeconds, TimeUnit.SECONDS);
    }

    public synchronized void stop(Context context) {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
