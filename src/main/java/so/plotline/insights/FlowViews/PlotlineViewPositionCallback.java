package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * How the SDK finds the app's elements. PlotlineInternal holds the native one; a framework
 * plugin (e.g. Flutter) may set its own through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    /**
     * Answers through listener rather than by return, so the lookup can end later; the position is
     * null when nothing is found.
     */
    void getViewPosition(Activity activity, String fragmentId, String viewId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    /**
     * Answers at once on the calling thread, unlike the listener-based lookups.
     */
    View getView(Activity activity, String fragmentId, String elementId, ClientElementSelector clientElementSelector);

    /**
     * Answers with the subset of findElements that are present.
     */
    void areViewsPresent(Activity activity, List<ElementSearchObject> findElements, PlotlineViewsPresenceListener listener);

    // Whether a plugin's callback reports every element (for test users) or only the flagged ones;
    // the native callback always reports every element.
    default void setTrackAllElements(boolean trackAllElements) {
    }
}
