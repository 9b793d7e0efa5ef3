/*
 * Draws a filled, anti-aliased triangle that points in one of four directions and fills its
 * bounds, for use as a tooltip arrow. The triangle path is rebuilt on each bounds change, and draw
 * builds it if no path exists yet. Alpha, color and color filter all go to one Paint, and
 * getOpacity reports from that paint.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.ColorInt;

public class TooltipArrowDrawable extends ColorDrawable {
    public final Paint paint;
    public final int backgroundColor = Color.TRANSPARENT;
    public Path path;
    /**
     * Picks the apex edge: 0 left, 1 top, 2 right, 3 bottom; any other value leaves the path
     * empty, so nothing is drawn.
     */
    public final int direction;

    public TooltipArrowDrawable(@ColorInt final int color, final int direction) {
        super();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        this.direction = direction;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Fills the canvas with a transparent color, which under the default source-over mode
        // leaves the pixels unchanged.
        canvas.drawColor(backgroundColor);
        if (path == null) {
            buildPath(getBounds());
        }
        // The path is offset by bounds.left and bounds.top, so the triangle fills the bounds.
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColor(@ColorInt final int color) {
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        if (paint.getColorFilter() != null) {
            return PixelFormat.TRANSLUCENT;
        }
        // Takes the alpha byte of the ARGB color; the unsigned shift keeps it in 0..255, so
        // 0x80FF0000 gives 128 and thus TRANSLUCENT.
        switch (paint.getColor() >>> 24) {
            case 255: {
                return PixelFormat.OPAQUE;
            }
            case 0: {
                return PixelFormat.TRANSPARENT;
            }
            default: {
                return PixelFormat.TRANSLUCENT;
            }
        }
    }

    /**
     * Replaces path on every call. For direction 1 and 20x10 bounds the points are (0,10), (10,0),
     * (20,10) and back, before the shift by left and top.
     */
    public final synchronized void buildPath(final Rect bounds) {
        path = new Path();
        switch (direction) {
            case 0:
                // Apex at the left edge
                path.moveTo(bounds.width(), bounds.height());
                // Integer division: an odd height such as 9 puts the apex at 4, half a pixel above
                // the true center.
                path.lineTo(0, bounds.height() / 2);
                path.lineTo(bounds.width(), 0);
                path.lineTo(bounds.width(), bounds.height());
                break;
            case 1:
                // Apex at the top edge
                path.moveTo(0, bounds.height());
                path.lineTo(bounds.width() / 2, 0);
                path.lineTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height());
                break;
            case 2:
                // Apex at the right edge
                path.moveTo(0, 0);
                path.lineTo(bounds.width(), bounds.height() / 2);
                path.lineTo(0, bounds.height());
                path.lineTo(0, 0);
                break;
            case 3:
                // Apex at the bottom edge
                path.moveTo(0, 0);
                path.lineTo(bounds.width() / 2, bounds.height());
                path.lineTo(bounds.width(), 0);
                path.lineTo(0, 0);
                break;
            default:
                break;
        }
        path.close();
        path.offset(bounds.left, bounds.top);
    }
}
