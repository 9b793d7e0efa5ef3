package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/** Holds a carousel's pager and its indicators without clipping, so side pages can peek in. */
public class PagerContainer extends RelativeLayout {
    public PagerContainer(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        // Takes the parent's full width, and its height from the pager and the indicators.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
