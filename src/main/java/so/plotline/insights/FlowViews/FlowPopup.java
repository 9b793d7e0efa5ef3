/*
 * Wraps a step's screen in a dialog with a transparent window background, so only the content
 * shows over the activity. attach shows it, detach dismisses it, and cancelling it ends the flow.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.R;

/** A full-screen window over the activity holding a step's screen. */
public class FlowPopup extends Dialog implements FlowRenderer.StepView {
    public FlowPopup(Activity activity, View content) {
        super(activity, R.style.FullScreenDialogStyle);
        setContentView(content);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back closes the step and ends its flow.
        setOnCancelListener(dialog -> FlowRenderer.endFlow());
    }

    @Override
    public void attach(FlowViewHost host, FlowPopup popup) {
        // The host and popup arguments are not needed here.
        show();
    }

    @Override
    public void detach() {
        // Dismissing only while showing makes repeated detach calls do nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
