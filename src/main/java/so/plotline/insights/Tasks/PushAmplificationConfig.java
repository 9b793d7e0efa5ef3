package so.plotline.insights.Tasks;

import org.json.JSONObject;

// The config's "pushAmplification": whether the device asks the server for pushes it missed, and how often.
public class PushAmplificationConfig {
    public boolean enabled;
    public long intervalSeconds;

    public static PushAmplificationConfig fromJson(JSONObject json) {
        PushAmplificationConfig config = new PushAmplificationConfig();
        if (json != null) {
            config.enabled = json.optBoolean("enabled", false);
            config.intervalSeconds = json.optLong("intervalSeconds", 900L);
        }
        return config;
    }
}
