/*
 * Lays out a step's screen next to an anchor rectangle. The constructor builds the content on a
 * white rounded background and adds an arrow view. onLayout picks above or below, clamps the
 * content horizontally, and places the arrow and sets its drawable. onDraw paints the dim frame,
 * and only spotlights reach it because every other type skips drawing. attach shows the view
 * through the host and, when an anchor view is set, follows it before each draw; detach undoes
 * both. positionRect and originalRect are the builder's own objects and are changed in place.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowPopup;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewHost;
import so.plotline.insights.Models.FlowStep;

/**
 * A step's screen beside its anchor: below it when there is room, else above, with an arrow
 * pointing at the anchor (TOOLTIP, SPOTLIGHT), or across the screen's width without an arrow
 * (BANNER). A SPOTLIGHT also dims the screen around the anchor and holds the app's touches.
 */
public class TooltipView extends FrameLayout implements FlowRenderer.StepView {
    /**
     * The arrow view is twice this many dp wide and this many dp tall.
     */
    public static final int ARROW_DP = 10;
    /**
     * Margin in dp kept from both sides, used only when the content is narrower than the view
     * minus both margins.
     */
    public static final int EDGE_DP = 8;

    public final RectF positionRect;
    /**
     * The rect the spotlight hole is cut around; followAnchor resets it to positionRect.
     */
    public final RectF originalRect;
    public final View content;
    public final View arrow;
    public final Paint dimPaint = new Paint();
    public View anchorView;
    /**
     * The direction last given to the arrow drawable: 1 below, 3 above, -1 before the first
     * layout.
     */
    public int arrowDirection = -1;
    public FlowViewHost host;
    /**
     * Returning true lets each draw go ahead; the listener only updates the rects.
     */
    public final ViewTreeObserver.OnPreDrawListener anchorMoved = () -> {
        followAnchor();
        return true;
    };

    public TooltipView(Builder builder) {
        super(builder.activity);
        FlowStep step = builder.step;
        this.positionRect = builder.positionRect;
        this.originalRect = builder.originalRect;
        boolean isSpotlight = "SPOTLIGHT".equals(step.type);
        // setWillNotDraw(true) skips onDraw for non-spotlight types, so only spotlights paint the
        // dim backdrop.
        setWillNotDraw(!isSpotlight);
        setClickable(isSpotlight);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));

        View built = FlowViewBuilder.buildView(builder.activity, step.screen, step, builder.actionCallback, false, false);
        // An empty view is used when the screen cannot be built, so layout never meets a null
        // content.
        content = built != null ? built : new View(builder.activity);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtils.dpToPx(8));
        content.setBackground(background);
        // Clickable, so taps on the content are consumed by it and do not reach this view.
        content.setClickable(true);
        addView(content, new LayoutParams("BANNER".equals(step.type) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        arrow = new View(builder.activity);
        addView(arrow, new LayoutParams((int) DensityUtils.dpToPx(ARROW_DP * 2), (int) DensityUtils.dpToPx(ARROW_DP)));
        arrow.setVisibility("BANNER".equals(step.type) ? GONE : VISIBLE);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Below wins when the content and arrow fit under the anchor, or failing that, when there is
     * less space above than below. For example, with height 2000, an anchor spanning 1500–1600 and
     * content 500 tall, 1600 + 500 + arrow exceeds 2000 and 1500 is not less than 400, so the
     * content goes above.
     */
    public boolean isBelowAnchor() {
        return positionRect.bottom + content.getMeasuredHeight() + DensityUtils.dpToPx(ARROW_DP) <= getHeight()
                || positionRect.top < getHeight() - positionRect.bottom;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Banners have a gone arrow, so their content sits directly against the anchor.
        int arrowHeight = arrow.getVisibility() == VISIBLE ? arrow.getMeasuredHeight() : 0;
        int edge = (int) DensityUtils.dpToPx(EDGE_DP);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        boolean below = isBelowAnchor();
        // Centres on the anchor, then clamps into [0, width − content width]. For example, a view
        // 1080 wide, content 400 wide and anchor centre 100 give −100, clamped to 0.
        int x = (int) Math.max(0, Math.min(positionRect.centerX() - width / 2f, getWidth() - width));
        // When there is room for both margins, the clamp tightens to [edge, width − content −
        // edge], so the example's 0 becomes the edge in px.
        if (width < getWidth() - 2 * edge) {
            x = Math.max(edge, Math.min(x, getWidth() - width - edge));
        }
        int y = below ? (int) positionRect.bottom + arrowHeight : (int) positionRect.top - arrowHeight - height;
        content.layout(x, y, x + width, y + height);
        if (arrowHeight > 0) {
            // The arrow stays centred on the anchor even when the clamp shifted the content.
            int arrowX = (int) positionRect.centerX() - arrow.getMeasuredWidth() / 2;
            int arrowY = below ? (int) positionRect.bottom : (int) positionRect.top - arrowHeight;
            arrow.layout(arrowX, arrowY, arrowX + arrow.getMeasuredWidth(), arrowY + arrowHeight);
            int direction = below ? 1 : 3;
            // A new drawable is made only when the side changes.
            if (arrowDirection != direction) {
                arrowDirection = direction;
                arrow.setBackground(new TooltipArrowDrawable(Color.WHITE, direction));
            }
        }
    }

    // The dimmed backdrop of a spotlight, around the anchor.
    @Override
    protected void onDraw(Canvas canvas) {
        // The four rects leave originalRect clear: full-width bands above and below it, then the
        // left and right pieces between them.
        RectF hole = originalRect;
        canvas.drawRect(0, 0, getWidth(), hole.top, dimPaint);
        canvas.drawRect(0, hole.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, dimPaint);
        canvas.drawRect(hole.right, hole.top, getWidth(), hole.bottom, dimPaint);
    }

    // Keeps beside an attached anchor view as it moves.
    public void followAnchor() {
        RectF rect = DensityUtils.getViewFrame(anchorView);
        if (!rect.equals(positionRect)) {
            // Offset rather than set, so the builder's size is kept while the position follows the
            // view.
            positionRect.offset(rect.left - positionRect.left, rect.top - positionRect.top);
            originalRect.set(positionRect);
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void attach(FlowViewHost host, FlowPopup popup) {
        this.host = host;
        host.show(this);
        // Only an anchor view set before attach is followed; without one the rects stay fixed.
        if (anchorView != null) {
            anchorView.getViewTreeObserver().addOnPreDrawListener(anchorMoved);
        }
    }

    @Override
    public void detach() {
        if (anchorView != null) {
            anchorView.getViewTreeObserver().removeOnPreDrawListener(anchorMoved);
        }
        // host is null until attach, so a detach before attach does not reach the host.
        if (host != null) {
            host.remove(this);
        }
    }

    /**
     * step, positionRect and originalRect must be set before build, because the constructor reads
     * step and layout and drawing read both rects.
     */
    public static class Builder {
        public final Activity activity;
        public FlowStep step;
        public RectF positionRect;
        public RectF originalRect;
        public FlowRenderer.ActionCallback actionCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStep(FlowStep step) {
            this.step = step;
            return this;
        }

        public Builder setPositionRect(RectF positionRect) {
            this.positionRect = positionRect;
            return this;
        }

        public Builder setOriginalRect(RectF originalRect) {
            this.originalRect = originalRect;
            return this;
        }

        public Builder setActionCallback(FlowRenderer.ActionCallback actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TooltipView build() {
            return new TooltipView(this);
        }
    }
}
