/*
 * Callback interface with two outcomes: onInitialized, or onFailure with an error message.
 */
package so.plotline.insights.Listeners;

public interface InitCallback {
    void onInitialized();

    void onFailure(String errorMessage);
}
