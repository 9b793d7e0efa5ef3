/*
 * Builds the step's screen once in the constructor. On each layout it places that content against
 * the circle, and on each draw it paints the dim with the circle cut out. All the geometry comes
 * from the builder's rect and radius, in this view's own coordinates, and the same circle drives
 * both the drawing and the tap test.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.CoachmarkActionListener;
import so.plotline.insights.FlowViews.FlowViewBuilder;

/**
 * Dims the whole window except a circle around the anchor, with the step's screen below the
 * circle (or above it when there is no room), inside the activity's content. A tap in the circle
 * goes to the action listener; other taps on the dimmed part are held back from the app.
 */
public class CoachmarkView extends FrameLayout {
    public final ViewGroup rootView;
    public final CoachmarkBuilder builder;
    public final CoachmarkActionListener actionListener;
    public final View content;
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CoachmarkView(Activity activity, ViewGroup decorView, ViewGroup rootView, CoachmarkBuilder builder, CoachmarkActionListener actionListener) {
        super(activity);
        this.rootView = rootView;
        this.builder = builder;
        this.actionListener = actionListener;
        // FrameLayout skips onDraw by default, so without this line the dim layer is never
        // painted.
        setWillNotDraw(false);
        dimPaint.setColor(Color.argb(180, 0, 0, 0));
        View built = FlowViewBuilder.buildView(activity, builder.step.screen, builder.step, builder.actionCallback, false, false);
        // If the build fails, an empty view stands in so that layout still has something to place.
        content = built != null ? built : new View(activity);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int contentTop = rootView != null ? rootView.getTop() : 0;
        // Before rootView is measured its height is 0, so this view's own height becomes the lower
        // bound.
        int contentBottom = rootView != null && rootView.getHeight() > 0 ? rootView.getBottom() : getHeight();
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        // The content is centred on the circle, then kept inside the view. With a width of 300 in
        // a 1080 px view, centerX 100 gives -50, which is clamped to 0.
        int x = Math.max(0, Math.min(builder.rect.centerX() - width / 2, getWidth() - width));
        int circleBottom = builder.rect.centerY() + builder.radius;
        int circleTop = builder.rect.centerY() - builder.radius;
        // Example: centerY 1500, radius 100, height 400 and contentBottom 1800. Since 1600 + 400
        // exceeds 1800, y becomes max(contentTop, 1400 - 400) = 1000.
        int y = circleBottom + height <= contentBottom ? circleBottom : Math.max(contentTop, circleTop - height);
        content.layout(x, y, x + width, y + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        // With even-odd fill, the circle inside the full rect becomes a hole, so the anchor stays
        // undimmed.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(builder.rect.centerX(), builder.rect.centerY(), builder.radius, Path.Direction.CW);
        canvas.drawPath(path, dimPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - builder.rect.centerX();
            float dy = event.getY() - builder.rect.centerY();
            if (dx * dx + dy * dy <= (float) builder.radius * builder.radius) {
                actionListener.onTargetClicked();
            }
        }
        // Always consumes the event, so touches that the content's own views do not take never
        // reach the app below.
        return true;
    }
}
