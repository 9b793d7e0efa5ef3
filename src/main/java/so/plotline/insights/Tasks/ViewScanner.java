package so.plotline.insights.Tasks;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The visible leaf views (content) under a view. */
public class ViewScanner {
    public static List<View> scan(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    public static void collect(View view, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        } else {
            views.add(view);
        }
    }
}
