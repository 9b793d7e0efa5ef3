package so.plotline.insights.Activities;

import android.app.Activity;
import android.os.Bundle;

import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;

// Opened by a click on a push view: runs the click's effect and closes at once.
public class PlotlinePushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without the "bundle" extra nothing runs, but the activity still finishes.
            Bundle bundle = getIntent().getBundleExtra("bundle");
            if (bundle != null) {
                PushViewBuilder.handleClickAction(bundle, this);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Also reached after a caught exception, so the activity does not stay on screen.
        finish();
    }
}
