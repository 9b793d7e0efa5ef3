package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Called once when a getViewPosition lookup ends.
 */
public interface PlotlineViewPositionCompleteListener {
    // Null when the anchor is not found or not visible.
    void onViewReady(ViewPosition viewPosition);
}
