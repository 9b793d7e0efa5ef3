/*
 * Given an activity, answers through a bitmap callback rather than a return value.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;

public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback bitmapCallback);
}
