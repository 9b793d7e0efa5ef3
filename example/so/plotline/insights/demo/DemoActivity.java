package so.plotline.insights.demo;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/** The host app's part: it starts the SDK against the endpoint it is given and tracks an event. */
public class DemoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The endpoint comes from the intent extra; a launch without one passes null to init.
        Plotline.init(this, "demo-api-key", "demo-user", getIntent().getStringExtra("endpoint"));
        try {
            // JSONObject.put declares JSONException, so a failure here drops the event silently.
            Plotline.track("Demo Opened", new JSONObject().put("screen", "home"));
        } catch (Exception ignored) {
        }
    }
}
