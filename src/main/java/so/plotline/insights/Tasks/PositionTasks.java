package so.plotline.insights.Tasks;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.PlotlineWidget;

/**
 * The positions of the activity's identifiable elements (those with an element identifier), for
 * page capture: {"clientElementId", "clientFragmentId", "isWidget", "position": {x, y, width, height}}.
 */
public class PositionTasks {
    public static void collectPositions(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
        JSONArray positions = new JSONArray();
        try {
            List<Fragment> fragments = PlotlineUtils.getAllFragments();
            collect(activity.getWindow().getDecorView(), fragments, positions);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        listener.onPositionsReady(positions);
    }

    public static void collect(View view, List<Fragment> fragments, JSONArray positions) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A widget is named by its client element id, as its widgets are in the config.
        String id = view instanceof PlotlineWidget ? ((PlotlineWidget) view).clientElementId : PlotlineUtils.getElementIdentifier(view);
        if (id != null && view.getWidth() > 0 && view.getHeight() > 0) {
            RectF rect = DensityUtils.getViewRect(view);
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
                collect(group.getChildAt(i), fragments, positions);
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
