package so.plotline.insights.Tasks;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.PlotlineWidget;

/**
 * The positions on screen of the captured window's identifiable elements (those with an element
 * identifier), for page capture: {"clientElementId", "clientFragmentId", "isWidget", "position": {x, y, width, height}}.
 */
public class PositionTasks {
    public static void collectPositions(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
        JSONArray positions = new JSONArray();
        try {
            List<Fragment> fragments = PlotlineUtils.getAllFragments();
            // The window the capture copies: a dialog's window over the activity (at its offset,
            // where the capture places it), a shown DialogFragment's, else the activity's.
            View window = PlotlineInternal.getDialogWindowView(activity);
            int[] offset = PlotlineInternal.getWindowOffset(activity, window);
            DialogFragment dialog = PlotlineInternal.findCurrentDialogFragment();
            if (window == null && dialog != null && dialog.getDialog() != null && dialog.getDialog().getWindow() != null && PlotlineUtils.hasVisibleContent(dialog)) {
                window = dialog.getDialog().getWindow().getDecorView();
            }
            collect(activity, window != null ? window : activity.getWindow().getDecorView(), offset, fragments, positions);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        listener.onPositionsReady(positions);
    }

    public static void collect(Activity activity, View view, int[] offset, List<Fragment> fragments, JSONArray positions) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A widget is named by its client element id, as its widgets are in the config.
        String id = view instanceof PlotlineWidget ? ((PlotlineWidget) view).clientElementId : PlotlineUtils.getElementIdentifier(view);
        RectF rect = DensityUtils.getViewRect(view);
        rect.offset(offset[0], offset[1]);
        // Elements outside the screen are left out, as compose elements are.
        if (id != null && view.getWidth() > 0 && view.getHeight() > 0 && DensityUtils.isWithinMargins(activity, rect, null)) {
            JSONObject position = new JSONObject();
            position.put("x", (int) rect.left);
            position.put("y", (int) rect.top);
            position.put("width", (int) rect.width());
            position.put("height", (int) rect.height());
            JSONObject element = new JSONObject();
            element.put("clientElementId", id);
            element.put("clientFragmentId", fragmentOf(view, fragments));
            element.put("isWidget", view instanceof PlotlineWidget);
            element.put("position", position);
            positions.put(element);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(activity, group.getChildAt(i), offset, fragments, positions);
            }
        }
    }

    // The simple name of the innermost fragment holding the view, or "".
    public static String fragmentOf(View view, List<Fragment> fragments) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            for (Fragment fragment : fragments) {
                if (fragment.getView() == v) {
                    return fragment.getClass().getSimpleName();
                }
            }
        }
        return "";
    }
}
