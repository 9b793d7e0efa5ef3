package so.plotline.insights.FlowViews;

import android.view.Gravity;

public class GravityHelper {

    // START, CENTER and END place a container's children; anything else keeps them at the start.
    public static int gravityFor(String alignment) {
        // Matching is exact and case-sensitive, so "center" or null also gives START.
        if ("CENTER".equals(alignment)) {
            return Gravity.CENTER;
        }
        if ("END".equals(alignment)) {
            return Gravity.END;
        }
        return Gravity.START;
    }
}
