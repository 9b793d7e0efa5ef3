/*
 * Receives the bitmap of a screen capture; callers check it for null.
 */
package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

public interface PlotlineScreenshotBitmapCallback {
    void onBitmap(Bitmap bitmap);
}
