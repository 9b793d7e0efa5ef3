/*
 * Receives a request's outcome; onFailure defaults to doing nothing.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ResponseCallback {
    void onSuccess(JSONObject response);

    default void onFailure() {
    }
}
