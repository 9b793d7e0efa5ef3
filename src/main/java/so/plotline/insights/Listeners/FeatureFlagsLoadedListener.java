/*
 * Callback interface with a single no-argument method, onLoaded, for implementers.
 */
package so.plotline.insights.Listeners;

public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
