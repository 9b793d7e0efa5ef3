package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A transparent layer over the activity (or over the dialog window on top, when the SDK renders
 * there) that holds the flow views placed beside their anchors. Touches outside its views reach
 * the app. It joins the window with its first view and leaves it with its last.
 */
public class FlowViewHost extends FrameLayout {
    public final Activity activity;

    public FlowViewHost(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void show(View view) {
        // Only the first view adds the host to a window. Later views join the existing layer.
        if (getParent() == null) {
            View windowView = PlotlineInternal.getRenderInDialogWindowView(activity);
            // Without a dialog window view to render in, the activity's decor view holds the
            // layer.
            ViewGroup root = (ViewGroup) (windowView instanceof ViewGroup ? windowView : activity.getWindow().getDecorView());
            // Anchors are measured in the activity's window, so a dialog window's offset is undone.
            int[] offset = PlotlineInternal.getWindowOffset(activity, windowView);
            // Example: a dialog window offset to (0, 200) moves the host up by 200, so anchor
            // coordinates line up.
            setTranslationX(-offset[0]);
            setTranslationY(-offset[1]);
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Each view fills the host and places its own content inside.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void remove(View view) {
        removeView(view);
        // When the last view goes, the host leaves the window. The next show adds it again.
        if (getChildCount() == 0 && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
