/*
 * Receives the subset of the searched elements that were found present.
 */
package so.plotline.insights.FlowViews;

import java.util.List;

public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> presentElements);
}
