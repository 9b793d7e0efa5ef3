package so.plotline.insights.Models;

import android.graphics.RectF;

/** An anchor's full rect (frame) and its visible part (bounds), in window coordinates. */
public class ViewPosition {
    public RectF frame;
    public RectF bounds;

    public ViewPosition(RectF frame, RectF bounds) {
        this.frame = frame;
        this.bounds = bounds;
    }

    // A new copy of the anchor rect each call, or null when the anchor has no visible area. The
    // step's screen size does not change where an anchor measured by the SDK lies.
    public RectF getRect(Float width, Float height) {
        // An empty visible part counts as hidden, even when the frame itself has area.
        if (frame == null || bounds == null || bounds.isEmpty()) {
            return null;
        }
        return new RectF(frame);
    }

    /**
     * Shifts a copy of the frame by dx, dy and leaves the frame unchanged. It needs a non-null
     * frame.
     */
    public RectF withOffset(int dx, int dy) {
        RectF rect = new RectF(frame);
        rect.offset(dx, dy);
        return rect;
    }
}
