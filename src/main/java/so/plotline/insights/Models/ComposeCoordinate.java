package so.plotline.insights.Models;

import android.graphics.RectF;

/** A Compose element's bounds as the app reported them, and when. */
public class ComposeCoordinate {
    public String fragmentId;
    /**
     * Kept by reference, not copied; changes the caller makes to the RectF show here.
     */
    public RectF bounds;
    public long timestamp;

    public ComposeCoordinate(String fragmentId, RectF bounds, long timestamp) {
        this.fragmentId = fragmentId;
        this.bounds = bounds;
        this.timestamp = timestamp;
    }
}
