/*
 * Passes the given attributes to an AttributesUploadTask and runs it through TaskExecutor.
 */
package so.plotline.insights;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributesUploadTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class Identify {
    public static void identify(JSONObject attributes) {
        TaskExecutor.execute(new AttributesUploadTask(attributes));
    }
}
