/*
 * Turns a push payload's trees of layout nodes into RemoteViews for a custom notification's
 * expanded and collapsed forms, then loads their remote images before handing the views on.
 * buildViews walks both trees through buildNode, which dispatches on each node's type to a
 * builder. Builders that need a network image do not block: they append an ImageTask to one list
 * shared by both trees. loadImagesThen fetches each queued image with Glide, writes each bitmap
 * into its RemoteViews and calls the listener when its pending count reaches zero. Clickable nodes
 * get PendingIntents from createClickIntent, whose extras come back into handleClickAction on tap,
 * while showProgressNotification posts a notification and schedules the first alarm of a timed
 * progress update.
 */
package so.plotline.insights.FlowViews;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationTracker;
import so.plotline.insights.Models.CardContent;
import so.plotline.insights.Models.CardStyle;
import so.plotline.insights.Models.CarouselConfig;
import so.plotline.insights.Models.ClickAction;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.Network.ClickTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.PlotlinePushDismissReceiver;
import so.plotline.insights.ProgressUpdateReceiver;
import so.plotline.insights.R;

/**
 * All members are static, so no instance is needed; the builders share no fields, and state passes
 * only through the image list and the returned views.
 */
public class PushViewBuilder {

    /**
     * Upper bound in pixels on the square decode box used when downsampling; a narrower screen
     * lowers it, e.g. a 1080 px screen gives 720 and a 480 px screen gives 480.
     */
    private static final int MAX_IMAGE_WIDTH = 720;

    public PushViewBuilder() {
    }

    /**
     * Builds the views first and calls the listener only after every queued image has either
     * loaded or given up, so the bitmaps are already inside the RemoteViews when the caller gets
     * them; the listener may be null.
     */
    public static void loadImagesThen(Context ctx, int postId, PushPayload payload, CompletionListener completion) {
        PushViews views = buildViews(ctx, postId, payload);

        // Without an expanded view the push can't be rendered, so the listener gets nulls for both
        // views, even when a collapsed view was built.
        if (views.expandedViews == null) {
            if (completion != null) {
                completion.onViewsReady(null, null);
            }
            return;
        }

        // Nothing to fetch means the views are already final, so the listener is called
        // synchronously on the calling thread.
        if (views.images.isEmpty()) {
            if (completion != null) {
                completion.onViewsReady(views.expandedViews, views.collapsedViews);
            }
            return;
        }


        // Shared countdown across all image callbacks: each success, failure, clear or synchronous
        // error decrements it, and the call that brings it to zero fires the listener. With three
        // images where two load and one fails, it goes 3, 2, 1, 0 and fires on the third.
        AtomicInteger pending = new AtomicInteger(views.images.size());
        // Falls back to 720 if reading the display metrics throws.
        int maxWidth = MAX_IMAGE_WIDTH;
        try {
            maxWidth = Math.min(ctx.getResources().getDisplayMetrics().widthPixels, MAX_IMAGE_WIDTH);
        } catch (Exception ignore) {
        }

        for (ImageTask task : views.images) {
            try {
                // The application context ties the load to the application's lifecycle rather than
                // to a screen's, since the notification outlives any activity.
                RequestBuilder<Bitmap> rb = Glide.with(ctx.getApplicationContext())
                        .asBitmap()
                        .load(task.url);
                // override plus CENTER_INSIDE fits the bitmap inside a maxWidth square while
                // keeping its aspect ratio and never enlarging it, e.g. a 1440x960 image in a 720
                // box decodes as 720x480, keeping the bitmap carried by the RemoteViews small.
                if (payload.shouldDownsample) {
                    rb = rb.override(maxWidth, maxWidth).downsample(DownsampleStrategy.CENTER_INSIDE);
                }
                rb.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The bitmap goes into the same RemoteViews object that queued the task,
                        // which is already attached to its parent, so the parent tree picks it up
                        // without being rebuilt.
                        task.target.setImageViewBitmap(task.viewId, resource);
                        if (pending.decrementAndGet() == 0 && completion != null) {
                            completion.onViewsReady(views.expandedViews, views.collapsedViews);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        if (pending.decrementAndGet() == 0 && completion != null) {
                            completion.onViewsReady(views.expandedViews, views.collapsedViews);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (pending.decrementAndGet() == 0 && completion != null) {
                            completion.onViewsReady(views.expandedViews, views.collapsedViews);
                        }
                    }
                });
            } catch (Exception e) {
                // If building or starting the request throws, this task is counted as done here,
                // since no callback will ever arrive for it.
                if (pending.decrementAndGet() == 0 && completion != null) {
                    completion.onViewsReady(views.expandedViews, views.collapsedViews);
                }
            }
        }
    }

    /**
     * The expanded tree is built before the collapsed one and both append to the same list, so
     * images holds the expanded tree's tasks first; either view may come back null.
     */
    public static PushViews buildViews(Context ctx, int postId, PushPayload payload) {
        List<ImageTask> images = new ArrayList<>();
        RemoteViews expanded = buildLayout(ctx, payload.expandedLayout, images, postId, payload);
        RemoteViews collapsed = buildLayout(ctx, payload.collapsedLayout, images, postId, payload);
        return new PushViews(expanded, collapsed, images);
    }

    /**
     * Root entry point: the root has no parent, so a root CARD_WITH_LABEL returns null (its style
     * comes from a parent) and a root BUTTON gets no width cap.
     */
    public static RemoteViews buildLayout(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload) {
        return buildNode(ctx, layout, images, postId, payload, null);
    }

    /**
     * Dispatches on the node's type string, matched case-sensitively; a null node, null type or
     * unknown type returns null, and every container skips null children, so such nodes simply
     * vanish. Only BUTTON and CARD_WITH_LABEL receive the parent, since they read their siblings
     * or the parent's style.
     */
    public static RemoteViews buildNode(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload, FlowScreen parent) {
        if (layout == null || layout.type == null) {
            return null;
        }
        switch (layout.type) {
            case "CONTAINER":
                return buildStack(ctx, layout, images, postId, payload);
            case "TEXT":
                return buildText(ctx, layout);
            case "BUTTON":
                return buildButton(ctx, layout, postId, payload, parent);
            case "IMAGE":
                return buildImage(ctx, layout, images, postId, payload);
            case "CAROUSEL":
                return buildFlipper(ctx, layout, images, postId, payload);
            case "CARD_WITH_LABEL":
                return buildCard(ctx, layout, images, postId, payload, parent);
            case "TIMER":
                return buildTimer(ctx, layout, postId, payload);
            case "PROGRESS":
                return buildProgress(ctx, layout, postId, payload);
            case "SHIMMER":
                return buildShimmer(ctx, layout, postId, payload);
            case "GRID":
                return buildGrid(ctx, layout, images, postId, payload);
            default:
                return null;
        }
    }

    /**
     * Renders an indeterminate progress bar as a loading placeholder, reusing the node's textStyle
     * backgroundColor as the bar tint.
     */
    public static RemoteViews buildShimmer(Context ctx, FlowScreen layout, int postId, PushPayload payload) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_shimmer);
        int id = R.id.pl_shimmer_progress;

        // Light grey default, used when no valid background color is given.
        int shimmerColor = Color.parseColor("#E0E0E0");
        if (layout.textStyle != null && ColorHelper.isValidColor(layout.textStyle.backgroundColor)) {
            shimmerColor = Color.parseColor(layout.textStyle.backgroundColor);
        }
        // RemoteViews.setColorStateList needs API 31, so older devices keep the layout's own tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(id, "setProgressTintList", ColorStateList.valueOf(shimmerColor));
        }
        // Indeterminate mode animates on its own, so the bar moves without any later updates to
        // the notification.
        rv.setBoolean(id, "setIndeterminate", true);

        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);
        return rv;
    }

    /**
     * Renders a determinate bar that starts full. On API 31 and up it returns null, dropping the
     * node, when the app may not schedule exact alarms, the kind of alarm showProgressNotification
     * sets for its updates.
     */
    public static RemoteViews buildProgress(Context ctx, FlowScreen layout, int postId, PushPayload payload) {
        AlarmManager alarmManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager = ctx.getSystemService(AlarmManager.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return null;
        }
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_progress);
        int id = R.id.pl_timer_progress;

        // Defaults: indigo fill on a light grey track, each replaced only by a valid color from
        // textStyle.
        int progressColor = Color.parseColor("#3F51B5");
        int backgroundColor = Color.parseColor("#E0E0E0");
        if (layout.textStyle != null) {
            if (ColorHelper.isValidColor(layout.textStyle.backgroundColor)) {
                backgroundColor = Color.parseColor(layout.textStyle.backgroundColor);
            }
            if (ColorHelper.isValidColor(layout.textStyle.progressColor)) {
                progressColor = Color.parseColor(layout.textStyle.progressColor);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(id, "setProgressTintList", ColorStateList.valueOf(progressColor));
            rv.setColorStateList(id, "setProgressBackgroundTintList", ColorStateList.valueOf(backgroundColor));
        }

        // Max 100, progress 100, determinate: the bar is drawn full when first shown.
        rv.setProgressBar(id, 100, 100, false);

        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);
        return rv;
    }

    /**
     * Lays children out row-major into rows x columns cells; non-positive counts become 1. With a
     * 2x3 grid and four children, row 0 gets children 0 to 2 and row 1 only child 3; with seven
     * children, child 6 is never built. Every row is added even when empty.
     */
    public static RemoteViews buildGrid(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload) {
        RemoteViews grid = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container);

        if (layout.textStyle != null && ColorHelper.isValidColor(layout.textStyle.backgroundColor)) {
            grid.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(layout.textStyle.backgroundColor));
        }

        int rows = 1;
        int columns = 1;
        if (layout.grid != null) {
            rows = layout.grid.rows > 0 ? layout.grid.rows : 1;
            columns = layout.grid.columns > 0 ? layout.grid.columns : 1;
        }

        // Missing children act as an empty list, so the grid still gets its rows, all empty.
        List<FlowScreen> children = layout.children != null ? layout.children : new ArrayList<FlowScreen>();
        int total = children.size();
        int index = 0;

        for (int r = 0; r < rows; r++) {
            RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container_horizontal);
            for (int c = 0; c < columns && index < total; c++, index++) {
                // The grid node, not the row, is passed as parent, so a button here reads the
                // grid's orientation and children for its width cap and a card reads the grid's
                // cardStyle.
                RemoteViews child = buildNode(ctx, children.get(index), images, postId, payload, layout);
                if (child != null) {
                    row.addView(R.id.pl_container, child);
                }
            }
            grid.addView(R.id.pl_container, row);
        }

        // Width and margins go on the root view, while the background color and rows go in the
        // inner container.
        applyWidth(grid, layout, R.id.pl_container_root, ctx);
        applyMargins(grid, R.id.pl_container_root, layout);
        return grid;
    }


    /**
     * Picks one of three chronometer layouts by alignment: START uses the top variant, END the
     * bottom variant, and anything else, including null, the default. On API 24 and up the
     * chronometer ticks down on its own; below that it shows fixed text.
     */
    public static RemoteViews buildTimer(Context ctx, FlowScreen layout, int postId, PushPayload payload) {

        int layoutRes;
        String alignment = layout.alignment;
        if ("START".equals(alignment)) {
            layoutRes = R.layout.pl_push_timer_chrono_top;
        } else if ("END".equals(alignment)) {
            layoutRes = R.layout.pl_push_timer_chrono_bottom;
        } else {
            layoutRes = R.layout.pl_push_timer_chrono;
        }

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutRes);
        int id = R.id.pl_timer_chrono;

        // A missing timer or a non-positive duration shows the "--:--" placeholder instead of a
        // countdown.
        long durationMs = layout.timer != null ? layout.timer.durationMillis : 0L;
        if (durationMs > 0L) {
            // Relative timers count down from now: a 90000 ms duration puts the base 90 s ahead on
            // the elapsed-realtime clock, so the chronometer starts at 01:30.
            long targetTime = SystemClock.elapsedRealtime() + durationMs;

            // Absolute timers hold a wall-clock end time, converted here to the elapsed-realtime base
            if (layout.timer != null && layout.timer.type.equals(TimerConfig.ABSOLUTE)) {
                // Here durationMs holds an epoch end time, and subtracting the current wall time
                // leaves the milliseconds remaining; an end time five minutes away puts the base
                // 300000 ms ahead of the elapsed-realtime clock.
                targetTime = SystemClock.elapsedRealtime() + durationMs - System.currentTimeMillis();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Countdown mode makes the chronometer show the time left until its base rather
                // than the time since it, and started=true lets it tick without further
                // notification updates.
                rv.setChronometerCountDown(id, true);
                rv.setChronometer(id, targetTime, null, true);
            } else {
                // Before API 24 the chronometer can't count down, so it shows the full duration as
                // static text, e.g. 90000 ms becomes "01:30".
                rv.setTextViewText(id, formatElapsed(durationMs, "mm:ss"));
            }
        } else {
            rv.setTextViewText(id, "--:--");
        }

        if (layout.textStyle != null) {
            if (layout.textStyle.textSize != null) {
                rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, layout.textStyle.textSize);
            }
            if (ColorHelper.isValidColor(layout.textStyle.textColor)) {
                rv.setTextColor(id, Color.parseColor(layout.textStyle.textColor));
            }
            // A maxLines of zero or less leaves the layout's own limit in place.
            if (layout.textStyle.maxLines > 0) {
                rv.setInt(id, "setMaxLines", layout.textStyle.maxLines);
            }
        }

        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);

        return rv;
    }

    /**
     * Truncates to whole seconds and formats with two-digit fields. "HH:mm:ss" is matched
     * case-insensitively; any other format folds the hours into the minutes. For 3725000 ms, 3725
     * s splits into 1 h 2 min 5 s, giving "01:02:05" or "62:05"; a negative input clamps to
     * "00:00".
     */
    public static String formatElapsed(long elapsedMs, String format) {
        long totalSeconds = Math.max(0L, elapsedMs / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        if ("HH:mm:ss".equalsIgnoreCase(format)) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            minutes = minutes + hours * 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Chooses the container layout: VERTICAL with width 0 uses the wrap-content variant, VERTICAL
     * with any other width the standard container, and every other orientation the horizontal one.
     * orientation and width must be non-null here.
     */
    public static RemoteViews buildStack(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload) {
        RemoteViews stack;
        stack = layout.orientation.equals("VERTICAL") ? (layout.width.equals(0F) ? new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container_wrap_content)
                : new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container)) : new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container_horizontal);
        // A non-empty imageUrl takes the image branch even when backgroundType is not IMAGE; in
        // that case neither an image nor a background color is set.
        if (layout.textStyle != null && !TextUtils.isEmpty(layout.textStyle.imageUrl)) {
            if ("IMAGE".equalsIgnoreCase(layout.textStyle.backgroundType) && !TextUtils.isEmpty(layout.textStyle.imageUrl)) {
                int bgView = R.id.pl_container_bg;
                // The background image view is shown now, and its bitmap arrives later through
                // loadImagesThen.
                stack.setViewVisibility(bgView, View.VISIBLE);
                images.add(new ImageTask(stack, bgView, layout.textStyle.imageUrl));
            }
        } else {
            if (layout.textStyle != null && ColorHelper.isValidColor(layout.textStyle.backgroundColor)) {
                stack.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(layout.textStyle.backgroundColor));
            }
        }
        // setGravity through RemoteViews is applied only on API 31 and up, so older devices keep
        // the layout's gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stack.setInt(R.id.pl_container, "setGravity", GravityHelper.gravityFor(layout.alignment));
        }

        // Width and margins target the root view, while children and the background color go into
        // the inner container.
        applyWidth(stack, layout, R.id.pl_container_root, ctx);
        applyMargins(stack, R.id.pl_container_root, layout);

        // For a weighted horizontal row, each child is wrapped in a pl_push_weight_cell view
        // before being added, so its sizing comes from that cell layout instead of the child's own
        // width.
        boolean usesFractionWidths = "HORIZONTAL".equals(layout.orientation) && FlowScreen.WEIGHTED.equals(layout.sizing);
        if (layout.children != null) {
            for (FlowScreen child : layout.children) {
                // The stack is passed as parent so buttons can count their BUTTON siblings and
                // cards can read this node's cardStyle.
                RemoteViews childRv = buildNode(ctx, child, images, postId, payload, layout);
                if (childRv != null) {
                    if (usesFractionWidths) {
                        RemoteViews weightCell = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_weight_cell);
                        weightCell.addView(R.id.pl_weight_cell, childRv);
                        stack.addView(R.id.pl_container, weightCell);
                    } else {
                        stack.addView(R.id.pl_container, childRv);
                    }
                }
            }
        }
        return stack;
    }

    /**
     * textStyle and alignment must both be non-null here. Four layouts come from two choices: bold
     * only when fontWeight exceeds 700, so 700 itself stays regular, and centered only for
     * alignment CENTER.
     */
    public static RemoteViews buildText(Context ctx, FlowScreen layout) {
        TextStyle ts = layout.textStyle;
        boolean isBold = ts.fontWeight > 700;
        int layoutId = isBold ? (layout.alignment.equals("CENTER") ? R.layout.pl_push_text_bold_center : R.layout.pl_push_text_bold)
                : (layout.alignment.equals("CENTER") ? R.layout.pl_push_text_center : R.layout.pl_push_text);

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutId);
        int id = R.id.pl_text;

        // The text is treated as HTML, so tags such as <b> become styled spans.
        rv.setTextViewText(id, toSpannedText(layout.text));
        if (ts.textSize != null) {
            rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, ts.textSize);
        }
        if (ColorHelper.isValidColor(ts.textColor)) {
            rv.setTextColor(id, Color.parseColor(ts.textColor));
        }
        if (ts.maxLines > 0) {
            rv.setInt(id, "setMaxLines", ts.maxLines);
        }

        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);
        return rv;
    }

    /**
     * alignment must be non-null; CENTER selects the centered button layout and every other value
     * the start-aligned one.
     */
    public static RemoteViews buildButton(Context ctx, FlowScreen layout, int postId, PushPayload payload, FlowScreen parentLayout) {
        boolean isCentered = layout.alignment.equals("CENTER");
        int layoutId = isCentered ? R.layout.pl_push_button_center : R.layout.pl_push_button;

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutId);
        int id = R.id.pl_button;

        rv.setTextViewText(id, toSpannedText(layout.text));
        if (layout.textStyle != null) {
            TextStyle ts = layout.textStyle;
            if (ts.textSize != null) {
                rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, ts.textSize);
            }
            if (ColorHelper.isValidColor(ts.textColor)) {
                rv.setTextColor(id, Color.parseColor(ts.textColor));
            }
            if (ColorHelper.isValidColor(ts.backgroundColor)) {
                rv.setInt(id, "setBackgroundColor", Color.parseColor(ts.backgroundColor));
            }
            if (ts.maxLines > 0) {
                rv.setInt(id, "setMaxLines", ts.maxLines);
            }
        }

        // The width cap applies only to a wrap-content button (width 0) inside a horizontal
        // parent; every BUTTON child is counted, this one included, and null siblings are skipped.
        if (parentLayout != null
                && "HORIZONTAL".equals(parentLayout.orientation)
                && layout.width.equals(0F)
                && parentLayout.children != null) {
            int buttonCount = 0;
            for (FlowScreen sibling : parentLayout.children) {
                if (sibling != null && "BUTTON".equals(sibling.type)) {
                    buttonCount++;
                }
            }
            // A single button is left uncapped. With three buttons the decoration is 48*2 + 16*3 =
            // 144 dp; if that converts to 432 px on a 1080 px screen, each button is capped at
            // (1080 - 432) / 3 = 216 px.
            if (buttonCount > 1) {
                int bigLayoutHorizontalPaddingDp = 48;
                int childHorizontalPaddingDp = 8;
                int screenWidthPx = ctx.getResources().getDisplayMetrics().widthPixels;
                int decorationsPx = (int) DensityUtils.dpToPx(
                        bigLayoutHorizontalPaddingDp * 2 + (childHorizontalPaddingDp * 2) * buttonCount);
                int maxButtonWidth = (screenWidthPx - decorationsPx) / buttonCount;
                // TextView.setMaxWidth takes pixels, matching the pixel arithmetic above.
                rv.setInt(id, "setMaxWidth", maxButtonWidth);
            }
        }

        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);
        // The click intent goes on last and is skipped when the node has no clickAction or its
        // effect is NONE.
        attachClickIntent(rv, id, ctx, layout, postId, payload);
        return rv;
    }

    /**
     * A width of -1 (match parent) selects the full image layout and any other width the grid
     * variant. The URL is read from the node's text field, and an empty one queues nothing,
     * leaving the view at its layout default.
     */
    public static RemoteViews buildImage(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload) {
        int layoutId = layout.width.equals(-1F) ? R.layout.pl_push_image : R.layout.pl_push_image_grid;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutId);
        int id = R.id.pl_image;
        String url = layout.text;
        if (!TextUtils.isEmpty(url)) {
            images.add(new ImageTask(rv, id, url));
        }
        applyWidth(rv, layout, id, ctx);
        applyMargins(rv, id, layout);
        attachClickIntent(rv, id, ctx, layout, postId, payload);
        return rv;
    }

    /**
     * Adds each child as a page of the content flipper; page indicators are added only when there
     * is more than one page and autoplay is on or no carousel config exists.
     */
    public static RemoteViews buildFlipper(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload) {
        RemoteViews flipper = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_flipper);

        if (layout.textStyle != null && ColorHelper.isValidColor(layout.textStyle.backgroundColor)) {
            flipper.setInt(R.id.pl_flipper_root, "setBackgroundColor", Color.parseColor(layout.textStyle.backgroundColor));
        }

        // Both flippers get the same interval so the active dot moves together with the page.
        if (layout.carousel != null) {
            flipper.setInt(R.id.pl_flipper, "setFlipInterval", layout.carousel.flipInterval);
            flipper.setInt(R.id.pl_indicator_flipper, "setFlipInterval", layout.carousel.flipInterval);
        }

        if (layout.children != null) {
            List<RemoteViews> childViews = new ArrayList<>();

            for (FlowScreen child : layout.children) {
                RemoteViews rv = buildNode(ctx, child, images, postId, payload, layout);
                if (rv != null) {
                    childViews.add(rv);
                    flipper.addView(R.id.pl_flipper, rv);
                }
            }

            try {
                // With a carousel config but autoPlay null or false, no indicator is shown;
                // Boolean.TRUE.equals treats null as false.
                boolean showIndicator = childViews.size() > 1 && (layout.carousel == null || Boolean.TRUE.equals(layout.carousel.autoPlay));
                if (showIndicator) {
                    CarouselConfig carousel = layout.carousel;
                    int activeColor = Color.WHITE;
                    // Default inactive dot: white at alpha 0x80, about half opacity.
                    int inactiveColor = 0x80FFFFFF;
                    if (carousel != null && ColorHelper.isValidColor(carousel.activeDotColor)) {
                        activeColor = Color.parseColor(carousel.activeDotColor);
                    }
                    if (carousel != null && ColorHelper.isValidColor(carousel.inactiveDotColor)) {
                        inactiveColor = Color.parseColor(carousel.inactiveDotColor);
                    }

                    flipper.setViewVisibility(R.id.pl_indicator_flipper, View.VISIBLE);

                    // One indicator row per page, flipped in step with the content flipper
                    for (int pageIdx = 0; pageIdx < childViews.size(); pageIdx++) {
                        // For three pages this builds three rows of three dots, nine dots in all,
                        // where row k has dot k active.
                        RemoteViews indicatorPager = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_indicator_row);

                        for (int j = 0; j < childViews.size(); j++) {
                            RemoteViews dot = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_indicator_dot);
                            int color = (j == pageIdx) ? activeColor : inactiveColor;
                            // The filter gets the color forced opaque and the original alpha goes
                            // to setImageAlpha, so transparency is applied once, through the image
                            // alpha. 0x80FFFFFF gives a filter of 0xFFFFFFFF and an image alpha of
                            // 128.
                            dot.setInt(R.id.pl_indicator_dot, "setColorFilter", color | 0xFF000000);
                            dot.setInt(R.id.pl_indicator_dot, "setImageAlpha", Color.alpha(color));
                            indicatorPager.addView(R.id.pl_indicator_row, dot);
                        }

                        flipper.addView(R.id.pl_indicator_flipper, indicatorPager);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return flipper;
    }

    /**
     * Style comes from the parent's cardStyle and content from this node's cardContent, so every
     * card in one container shares a style; if either is missing, the card returns null and is
     * dropped.
     */
    public static RemoteViews buildCard(Context ctx, FlowScreen layout, List<ImageTask> images, int postId, PushPayload payload, FlowScreen parentLayout) {
        CardStyle cs = parentLayout != null ? parentLayout.cardStyle : null;
        CardContent cc = layout.cardContent;
        if (cs == null || cc == null) {
            return null;
        }

        RemoteViews card = new RemoteViews(ctx.getPackageName(), R.layout.pl_card_with_label);

        // The background tint needs API 31 for setColorStateList and a valid color; otherwise the
        // layout's background stays.
        if (ColorHelper.isValidColor(cs.backgroundColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            card.setColorStateList(R.id.pl_container, "setBackgroundTintList", ColorStateList.valueOf(Color.parseColor(cs.backgroundColor)));
        }

        // The card image is queued only when a URL is given and is filled in later by
        // loadImagesThen.
        if (!TextUtils.isEmpty(cc.imageUrl)) {
            images.add(new ImageTask(card, R.id.pl_card_image, cc.imageUrl));
        }

        // Each text slot is shown only when its content is non-empty and is otherwise set GONE so
        // it takes no space; size and color come from the shared style.
        if (!TextUtils.isEmpty(cc.title)) {
            card.setTextViewText(R.id.pl_card_title, toSpannedText(cc.title));
            card.setViewVisibility(R.id.pl_card_title, View.VISIBLE);
            if (cs.titleSize != null) {
                card.setTextViewTextSize(R.id.pl_card_title, TypedValue.COMPLEX_UNIT_SP, cs.titleSize);
            }
            if (ColorHelper.isValidColor(cs.titleColor)) {
                card.setTextColor(R.id.pl_card_title, Color.parseColor(cs.titleColor));
            }
        } else {
            card.setViewVisibility(R.id.pl_card_title, View.GONE);
        }

        if (!TextUtils.isEmpty(cc.subtitle)) {
            card.setTextViewText(R.id.pl_card_subtitle, toSpannedText(cc.subtitle));
            card.setViewVisibility(R.id.pl_card_subtitle, View.VISIBLE);
            if (cs.subtitleSize != null) {
                card.setTextViewTextSize(R.id.pl_card_subtitle, TypedValue.COMPLEX_UNIT_SP, cs.subtitleSize);
            }
            if (ColorHelper.isValidColor(cs.subtitleColor)) {
                card.setTextColor(R.id.pl_card_subtitle, Color.parseColor(cs.subtitleColor));
            }
        } else {
            card.setViewVisibility(R.id.pl_card_subtitle, View.GONE);
        }

        if (!TextUtils.isEmpty(cc.badge)) {
            card.setTextViewText(R.id.pl_card_badge, toSpannedText(cc.badge));
            card.setViewVisibility(R.id.pl_card_badge, View.VISIBLE);
            if (cs.badgeSize != null) {
                card.setTextViewTextSize(R.id.pl_card_badge, TypedValue.COMPLEX_UNIT_SP, cs.badgeSize);
            }
            if (ColorHelper.isValidColor(cs.badgeTextColor)) {
                card.setTextColor(R.id.pl_card_badge, Color.parseColor(cs.badgeTextColor));
            }
            if (ColorHelper.isValidColor(cs.badgeBackgroundColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                card.setColorStateList(
                        R.id.pl_card_badge,
                        "setBackgroundTintList",
                        ColorStateList.valueOf(Color.parseColor(cs.badgeBackgroundColor))
                );
            }
        } else {
            card.setViewVisibility(R.id.pl_card_badge, View.GONE);
        }

        // Width and margins go on the card's root view, while the click target is the inner
        // container.
        applyWidth(card, layout, R.id.pl_container_root, ctx);
        applyMargins(card, R.id.pl_container_root, layout);
        attachClickIntent(card, R.id.pl_container, ctx, layout, postId, payload);
        return card;
    }

    /**
     * No intent when clickAction is null or its effect is NONE; any other effect string, including
     * an unknown one, gets an intent.
     */
    public static void attachClickIntent(RemoteViews rv, int clickableViewId, Context ctx, FlowScreen layout, int postId, PushPayload payload) {
        ClickAction clickAction = layout.clickAction;
        if (clickAction == null || "NONE".equals(clickAction.effect)) {
            return;
        }
        rv.setOnClickPendingIntent(clickableViewId, createClickIntent(ctx, layout, postId, payload));
    }

    /**
     * Reads the inner bundle written by createClickIntent. It first cancels the notification when
     * postId is present, with -1 meaning absent, then runs the effect, then tracks the click
     * whatever the effect.
     */
    public static void handleClickAction(Bundle bundle, Context ctx) {
        String action = bundle.getString("action");
        String effect = bundle.getString("effect");
        String target = bundle.getString("target");
        String platform = bundle.getString("platform");
        String notificationId = bundle.getString("notificationId");
        String campaignId = bundle.getString("campaignId");

        try {
            int postId = bundle.getInt("postId", -1);
            if (postId != -1) {
                NotificationManagerCompat.from(ctx).cancel(postId);
            }

            // REDIRECT and CALLBACK variants act only when platform is ANDROID; TRACK_EVENT and
            // IDENTIFY_USER ignore platform. An unknown effect does nothing but is still tracked.
            if (effect != null) {
                switch (effect) {
                    case "REDIRECT":
                    case "REDIRECTANDEND":
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                // A registered redirect-URL listener gets the URL instead of it
                                // being opened; otherwise ACTION_VIEW needs FLAG_ACTIVITY_NEW_TASK
                                // because ctx may not be an activity.
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(i);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "CALLBACK":
                    case "CALLBACKANDEND":
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                // target must be a JSON object. getString coerces each value to a
                                // string, so {"id":5} is sent as {"id":"5"}.
                                JSONObject targetObj = new JSONObject(target);
                                JSONObject callbackData = new JSONObject();
                                for (Iterator<String> it = targetObj.keys(); it.hasNext(); ) {
                                    String key = it.next();
                                    callbackData.put(key, targetObj.getString(key));
                                }
                                PlotlinePush.getInstance().sendClickData(callbackData);

                                // After the data is sent, the app is brought up through its launch
                                // intent; any failure here is logged and the click is still
                                // tracked.
                                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                JSONObject targetObj = new JSONObject(target);
                                // eventName is required: without it a JSONException skips both
                                // tracking and opening the app. properties is optional and
                                // defaults to an empty object.
                                String eventName = targetObj.getString("eventName");
                                JSONObject eventData = new JSONObject();
                                if (targetObj.has("properties")) {
                                    eventData = targetObj.getJSONObject("properties");
                                }
                                Plotline.track(eventName, eventData);

                                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                JSONObject targetObj = new JSONObject(target);
                                // The whole target object is passed through as the user's identity
                                // data.
                                Plotline.identify(targetObj);

                                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                }
            }

            // Reached even when the effect failed, since each branch catches its own exceptions.
            ClickTracker.trackClick(ctx, notificationId, campaignId, "click", action);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * layout.clickAction must be non-null; attachClickIntent checks this before calling.
     */
    public static PendingIntent createClickIntent(Context ctx, FlowScreen layout, int postId, PushPayload payload) {
        // DISMISS goes straight to a broadcast receiver, so no activity is opened. Every other
        // effect goes through the push activity, which calls handleClickAction with this bundle.
        // The request code is a hash of the extras, so that FLAG_UPDATE_CURRENT never hands one
        // view's extras to another view, of this push or of another.
        int requestCode = Objects.hash(postId, payload.notificationId, payload.campaignId, layout.clickAction.action,
                layout.clickAction.effect, layout.clickAction.target, layout.clickAction.platform,
                layout.clickAction.requireDismiss, layout.clickAction.isDismissed);
        // The dismiss receiver gets only the ids and action, not the effect, target or dismiss
        // flags.
        if ("DISMISS".equals(layout.clickAction.effect)) {
            Intent intent = new Intent(ctx, PlotlinePushDismissReceiver.class);
            intent.putExtra("postId", postId);
            intent.putExtra("notificationId", payload.notificationId);
            intent.putExtra("campaignId", payload.campaignId);
            intent.putExtra("action", layout.clickAction.action);
            // FLAG_IMMUTABLE keeps the extras fixed once the system holds the intent, and Android
            // 12 requires every PendingIntent to declare its mutability.
            return PendingIntent.getBroadcast(ctx, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(ctx, PlotlinePushActivity.class);
            // NEW_TASK is needed to start an activity from a notification; CLEAR_TOP brings an
            // existing push activity to the front and clears anything above it, instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPlotline", true);
            bundle.putString("action", layout.clickAction.action);
            bundle.putString("effect", layout.clickAction.effect);
            bundle.putString("target", layout.clickAction.target);
            bundle.putString("platform", layout.clickAction.platform);
            bundle.putString("notificationId", payload.notificationId);
            bundle.putString("campaignId", payload.campaignId);
            bundle.putInt("postId", postId);
            // A null requireDismiss defaults to true and a null isDismissed to false.
            bundle.putBoolean("requireDismiss", layout.clickAction.requireDismiss != null ? layout.clickAction.requireDismiss : true);
            bundle.putBoolean("isDismissed", layout.clickAction.isDismissed != null ? layout.clickAction.isDismissed : false);
            // The extras sit inside a nested bundle under "bundle", and handleClickAction reads
            // the keys of that inner bundle.
            intent.putExtra("bundle", bundle);
            return PendingIntent.getActivity(ctx, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * On API 31 and up, a width of -1 means match parent, a positive width is taken in dp (120
     * becomes 120 dp), and 0 or any other negative means wrap content. Below API 31 the layout's
     * own width stays; width must be non-null.
     */
    public static void applyWidth(RemoteViews rv, FlowScreen layout, int id, Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (layout.width == -1) {
                // The MATCH_PARENT and WRAP_CONTENT sentinels are passed in px so their negative
                // values reach the layout params unscaled.
                rv.setViewLayoutWidth(id, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            } else if (layout.width > 0) {
                rv.setViewLayoutWidth(id, layout.width, TypedValue.COMPLEX_UNIT_DIP);
            } else {
                rv.setViewLayoutWidth(id, ViewGroup.LayoutParams.WRAP_CONTENT, TypedValue.COMPLEX_UNIT_PX);
            }
        }
    }

    /**
     * margins is in top, right, bottom, left order, in dp, and must have at least four entries; it
     * is applied only on API 31 and up.
     */
    public static void applyMargins(RemoteViews rv, int id, FlowScreen layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            float top = layout.margins[0];
            float right = layout.margins[1];
            float bottom = layout.margins[2];
            float left = layout.margins[3];

            rv.setViewLayoutMargin(id, RemoteViews.MARGIN_TOP, top, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(id, RemoteViews.MARGIN_RIGHT, right, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(id, RemoteViews.MARGIN_BOTTOM, bottom, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(id, RemoteViews.MARGIN_LEFT, left, TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    /**
     * Null or empty input is returned as is. On API 24 and up, compact mode separates paragraphs
     * and divs with a single line break instead of a blank line; older devices use the legacy
     * parser. "<b>Hi</b>" becomes a bold "Hi".
     */
    public static CharSequence toSpannedText(String rawHtml) {
        if (TextUtils.isEmpty(rawHtml)) return rawHtml;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(rawHtml,
                    Html.FROM_HTML_MODE_COMPACT
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
        } else {
            @SuppressWarnings("deprecation")
            Spanned spanned = Html.fromHtml(rawHtml);
            return spanned;
        }
    }

    /**
     * A deferred image load: which RemoteViews, which view inside it, and which URL. Since the
     * bitmap is written into a view tree that is already built, the views must not be handed to
     * the notification before loadImagesThen finishes.
     */
    public static class ImageTask {
        public final RemoteViews target;
        public final int viewId;
        public final String url;

        public ImageTask(RemoteViews target, int viewId, String url) {
            this.target = target;
            this.viewId = viewId;
            this.url = url;
        }
    }

    /**
     * A null expanded view means the push could not be built; collapsed may also be null when its
     * layout produced nothing.
     */
    public interface CompletionListener {
        void onViewsReady(@Nullable RemoteViews expanded, RemoteViews collapsed);
    }

    /**
     * Result of buildViews: both view trees plus the images still to load into them.
     */
    public static class PushViews {
        public final RemoteViews collapsedViews;
        public final RemoteViews expandedViews;
        public final List<ImageTask> images;

        public PushViews(RemoteViews expanded, RemoteViews collapsed, List<ImageTask> images) {
            expandedViews = expanded;
            this.images = images;
            collapsedViews = collapsed;
        }
    }

    /**
     * Posts the notification with custom views, then schedules an exact alarm one second later
     * that sends the progress data to a receiver. totalSteps is the duration in whole one-second
     * steps, e.g. 30500 ms gives 30.
     */
    public static void showProgressNotification(Context ctx, RemoteViews expandedViews, RemoteViews collapsedViews, NotificationCompat.Builder builder, NotificationManager notificationManager, int postId, long durationMs) {
        try {
            int intervalsSec = 1;
            int totalSteps = (int) (durationMs / (1000L * intervalsSec));
            // Alerts only once, so later updates under the same id don't sound or vibrate again.
            builder.setOnlyAlertOnce(true);
            Notification n = builder.build();
            // The custom views are set after build() so they replace whatever the builder
            // produced; a null collapsed view leaves the builder's own content view.
            n.bigContentView = expandedViews;
            if (collapsedViews != null) {
                n.contentView = collapsedViews;
            }
            notificationManager.notify(postId, n);
            NotificationTracker.track(postId, expandedViews, collapsedViews, n);
            // Start and end are wall-clock times, matching the RTC alarm clock used below.
            long now = System.currentTimeMillis();
            long endTime = now + durationMs;

            Intent i = new Intent(ctx, ProgressUpdateReceiver.class);
            i.putExtra("postId", postId);
            i.putExtra("messageType", "progress");
            i.putExtra("endTime", endTime);
            i.putExtra("startTime", now);
            i.putExtra("durationMs", durationMs);
            i.putExtra("totalSteps", totalSteps);

            // postId is the request code, so a new call for the same post updates this intent's
            // extras, and rescheduling replaces its pending alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, postId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            long firstTrigger = now + intervalsSec * 1000L;
            // setExactAndAllowWhileIdle can fire even in Doze; on API 19 to 22 a plain exact alarm
            // is used, and older devices get no alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTrigger, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, firstTrigger, pi);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
