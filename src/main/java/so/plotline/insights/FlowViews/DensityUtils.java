package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;

/** Sizes and rects: dp to px, the screen, where a view lies, and the margin filters. */
public class DensityUtils {

    /**
     * Example: at density 2.75, 16 dp gives 44 px.
     */
    public static float dpToPx(float dp) {
        return dp * PlotlineUtils.getDensity();
    }

    // A size measured on screen, in px, as a drawn size: views draw in px, so it stays as it is.
    public static float convertDimension(float px) {
        return px;
    }

    // The screen's width or height in px, less the given inset in dp.
    public static int getScreenWidth(Context context, int insetDp) {
        // (int) truncates the inset, e.g. 10.5 px becomes 10.
        return context.getResources().getDisplayMetrics().widthPixels - (int) dpToPx(insetDp);
    }

    public static int getScreenHeight(Context context, int insetDp) {
        return context.getResources().getDisplayMetrics().heightPixels - (int) dpToPx(insetDp);
    }

    // The tallest a view may be: the screen height less the status bar and the given inset in dp.
    public static int heightLimit(Context context, int insetDp) {
        int statusBar = 0;
        // Where the platform defines no status bar dimen, nothing is taken off for it.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBar = context.getResources().getDimensionPixelSize(resourceId);
        }
        return getScreenHeight(context, insetDp) - statusBar;
    }

    // The view's whole rect in its window.
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        // Coordinates are relative to the view's window, not the screen, so they differ inside a
        // dialog window.
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF getViewFrame(View view) {
        return getViewRect(view);
    }

    // The part of the view that is visible, in its window; empty when none is.
    public static RectF getViewBounds(View view) {
        Rect visible = new Rect();
        // A null view, or one with no visible part, gives an empty rect.
        if (view == null || !view.getGlobalVisibleRect(visible)) {
            return new RectF();
        }
        return new RectF(visible);
    }

    // Whether the rect lies inside the screen less the margin ([top, right, bottom, left] in dp).
    public static boolean isWithinMargins(Activity activity, RectF rect, JSONArray margin) {
        if (activity == null || rect == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        // Before the decor view is laid out (width or height 0), the display size is used instead.
        float width = decorView.getWidth() > 0 ? decorView.getWidth() : getScreenWidth(activity, 0);
        float height = decorView.getHeight() > 0 ? decorView.getHeight() : getScreenHeight(activity, 0);
        float top = 0, right = 0, bottom = 0, left = 0;
        // With fewer than four entries no margin applies. A missing or non-numeric entry counts as
        // 0.
        if (margin != null && margin.length() >= 4) {
            top = dpToPx((float) margin.optDouble(0, 0));
            right = dpToPx((float) margin.optDouble(1, 0));
            bottom = dpToPx((float) margin.optDouble(2, 0));
            left = dpToPx((float) margin.optDouble(3, 0));
        }
        // Example: margin [16, 0, 16, 0] at density 2 means the rect must lie between y 32 and
        // height - 32.
        return rect.left >= left && rect.top >= top && rect.right <= width - right && rect.bottom <= height - bottom;
    }

    // A step's margin; a missing rect is left for the caller to reject.
    public static boolean isWithinMargin(Activity activity, RectF rect, JSONArray margin) {
        // A null rect passes here and never reaches isWithinMargins.
        return rect == null || isWithinMargins(activity, rect, margin);
    }

    // Loads an image of the config's "res" into Glide's cache ahead of use.
    public static void preloadResource(String url, Context context, RequestListener<Drawable> listener) {
        try {
            // The application context keeps the load from being tied to one activity. Failures are
            // logged, not thrown.
            Glide.with(context.getApplicationContext()).load(url).listener(listener).preload();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
