package so.plotline.insights.FlowViews.Carousel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** Pages of a CarouselView: one prebuilt view per position, each in a page-filling frame. */
public class FlowViewAdapter extends RecyclerView.Adapter<FlowViewAdapter.PageHolder> {
    public final ArrayList<View> views;

    public FlowViewAdapter(ArrayList<View> views) {
        this.views = views;
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public PageHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // Each position is its own view type, so a page's holder is never reused for another page.
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // viewType is the position (see getItemViewType), so this is that page's own prebuilt
        // view.
        View view = views.get(viewType);
        // A null entry, such as a page whose screen failed to build, leaves an empty frame.
        if (view != null) {
            // A view may have only one parent. If a holder for this page is created again, the
            // view is taken out of the old frame before it joins the new one.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            page.addView(view);
        }
        return new PageHolder(page);
    }

    /**
     * Nothing to bind: the frame already holds its page from onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return views.size();
    }
}
