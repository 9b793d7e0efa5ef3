package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.SessionReplay.MaskedViewType;

/**
 * Session replay: every screenshotInterval ms a screenshot of the resumed activity, with the
 * views of the masked types painted over, is sent to the server for the session, until
 * maxSessionDuration seconds have passed.
 */
public class SessionReplayManager {
    public static class Config {
        public boolean enabled = false;
        public String sessionId = "";
        public long maxSessionDuration = 1800L;
        public int screenshotInterval = 1000;
        public boolean wifiOnly = true;
        public Set<MaskedViewType> autoMaskedViews = new HashSet<>();
        public List<String> excludedPages = new ArrayList<>();
    }

    private static SessionReplayManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private Config config;
    private long startedAt;

    public static synchronized SessionReplayManager getInstance() {
        if (instance == null) {
            instance = new SessionReplayManager();
        }
        return instance;
    }

    // May be called off the main thread; the timer runs on the main thread.
    public void start(final Config config) {
        // Excluded pages are named as trackPage names them, with the "a:" prefix.
        for (int i = 0; i < config.excludedPages.size(); i++) {
            String page = config.excludedPages.get(i);
            config.excludedPages.set(i, page.startsWith("a:") ? page : "a:" + page);
        }
        handler.post(() -> {
            handler.removeCallbacks(tick);
            this.config = config;
            startedAt = SystemClock.elapsedRealtime();
            handler.postDelayed(tick, config.screenshotInterval);
        });
    }

    private void tick() {
        if (SystemClock.elapsedRealtime() - startedAt > config.maxSessionDuration * 1000) {
            return;
        }
        handler.postDelayed(tick, config.screenshotInterval);
        try {
            final Activity activity = Plotline.getInstance().getResumedActivity();
            final String page = Plotline.getInstance().getCurrentPage();
            if (activity == null || config.excludedPages.contains(page)) return;
            if (config.wifiOnly && !isOnWifi(activity)) return;
            final Config sessionConfig = config;
            PlotlineInternal.captureScreen(activity, bitmap -> {
                if (bitmap == null) return;
                final Bitmap masked = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
                maskViews(activity.getWindow().getDecorView(), new Canvas(masked), sessionConfig.autoMaskedViews);
                final long timestamp = System.currentTimeMillis();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                        ClickTracker.sendReplayScreenshot(sessionConfig.sessionId, page, timestamp, toBase64(masked)));
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    private static boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Paints a black box over every shown view of a masked type, at its place in the window.
    private static void maskViews(View view, Canvas canvas, Set<MaskedViewType> types) {
        if (!view.isShown()) return;
        for (MaskedViewType type : types) {
            if (type.viewClass.isInstance(view)) {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawRect(DensityUtils.getViewRect(view), paint);
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                maskViews(group.getChildAt(i), canvas, types);
            }
        }
    }

    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
