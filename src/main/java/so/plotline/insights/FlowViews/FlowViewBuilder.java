/*
 * Turns a FlowScreen tree into Android views by recursion. buildView picks a widget by
 * screen.type, builds CONTAINER children and CAROUSEL pages with the same flags, and gives every
 * built view layout params from layoutParamsOf. renderText and backgroundOf apply a TextStyle to
 * text-bearing views and containers. setClick wires buttons and images so that a tap passes the
 * click action to the ActionCallback. runAction performs an effect and returns NEXT, DISMISS or
 * null to say whether the screen advances, closes or stays.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.InsightsHelper.ActionCallback;
import so.plotline.insights.Models.ClickAction;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;

/**
 * Builds the view tree of a FlowScreen for flows and modals, and runs the step actions that its
 * buttons and web views send.
 */
public class FlowViewBuilder {
    /**
     * Effect names that runAction returns as they are; callers compare its answer against these
     * two.
     */
    public static final String NEXT = "NEXT";
    public static final String DISMISS = "DISMISS";

    /**
     * isFrameLayout stacks a container's children in a FrameLayout instead of a LinearLayout;
     * dismissLayout is the requireDismiss of button actions that do not set their own.
     */
    public static View buildView(Context context, FlowScreen screen, FlowStep step, ActionCallback actionCallback, boolean isFrameLayout, boolean dismissLayout) {
        // A missing screen or type yields null, and a parent container skips null children.
        if (screen == null || screen.type == null) {
            return null;
        }
        try {
            View view;
            switch (screen.type) {
                case "CONTAINER":
                    ViewGroup group;
                    if (isFrameLayout) {
                        group = new FrameLayout(context);
                    } else {
                        LinearLayout linear = new LinearLayout(context);
                        // Any orientation other than HORIZONTAL, including null, gives a vertical
                        // column.
                        linear.setOrientation("HORIZONTAL".equals(screen.orientation) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                        linear.setGravity(GravityHelper.gravityFor(screen.alignment));
                        group = linear;
                    }
                    // Weights apply only to a horizontal LinearLayout with WEIGHTED sizing;
                    // FrameLayout children are stacked and never weighted.
                    boolean weighted = !isFrameLayout && "HORIZONTAL".equals(screen.orientation) && FlowScreen.WEIGHTED.equals(screen.sizing);
                    for (FlowScreen child : screen.children) {
                        View childView = buildView(context, child, step, actionCallback, isFrameLayout, dismissLayout);
                        if (childView != null) {
                            if (weighted) {
                                ((LinearLayout.LayoutParams) childView.getLayoutParams()).weight = 1;
                                childView.getLayoutParams().width = 0;
                            }
                            group.addView(childView);
                        }
                    }
                    // The container's style is used only for its background, not for text.
                    if (screen.textStyle != null) {
                        group.setBackground(backgroundOf(screen.textStyle));
                    }
                    view = group;
                    break;
                case "TEXT":
                    TextView textView = new TextView(context);
                    renderText(context, screen, screen.textStyle, textView, screen.text, false);
                    view = textView;
                    break;
                case "BUTTON":
                    Button button = new Button(context);
                    button.setAllCaps(false);
                    renderText(context, screen, screen.textStyle, button, screen.text, false);
                    // dismissLayout is passed on so that button actions without their own
                    // requireDismiss inherit it.
                    setClick(button, screen.clickAction, step, actionCallback, dismissLayout);
                    view = button;
                    break;
                case "IMAGE":
                    // As in push layouts, an image's URL is carried in its text.
                    ImageView imageView = new ImageView(context);
                    imageView.setAdjustViewBounds(true);
                    // An empty or null URL leaves the image blank but still clickable.
                    if (screen.text != null && !screen.text.isEmpty()) {
                        Glide.with(context).load(screen.text).into(imageView);
                    }
                    setClick(imageView, screen.clickAction, step, actionCallback, dismissLayout);
                    view = imageView;
                    break;
                case "CAROUSEL":
                    ArrayList<View> pages = new ArrayList<>();
                    for (FlowScreen page : screen.screens) {
                        // Unlike container children, null pages are kept, so positions stay
                        // aligned with screen.screens.
                        pages.add(buildView(context, page, step, actionCallback, isFrameLayout, dismissLayout));
                    }
                    view = new CarouselView(context, screen, pages, step, actionCallback, isFrameLayout, dismissLayout);
                    break;
                case "WEBVIEW":
                    // A web view that was preloaded earlier is reused, so its content need not
                    // load again. It is given this step and the callback each time it is built.
                    PlotlineWebView webView = screen.preloadedView != null ? screen.preloadedView : new PlotlineWebView(context, screen);
                    webView.applyStep(step, screen);
                    webView.setActionListener(actionCallback);
                    view = webView;
                    break;
                case "LOTTIE":
                    LottieAnimationView lottie = new LottieAnimationView(context);
                    lottie.setAnimationFromUrl(screen.url);
                    lottie.playAnimation();
                    view = lottie;
                    break;
                case "TIMER":
                    // Counts down the screen's timer (a delay, or the time left to an absolute end).
                    Chronometer chronometer = new Chronometer(context);
                    renderText(context, screen, screen.textStyle, chronometer, null, false);
                    // The base uses elapsedRealtime, which is in ms, so the delay is read as ms.
                    // Below API 24, or with no delay, the chronometer is styled but never started.
                    long delay = PlotlineUtils.getLayoutDelay(screen, "TIMER");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && delay > 0) {
                        chronometer.setCountDown(true);
                        chronometer.setBase(SystemClock.elapsedRealtime() + delay);
                        chronometer.start();
                    }
                    view = chronometer;
                    break;
                default:
                    // Unknown types return null so that the parent leaves them out.
                    return null;
            }
            view.setLayoutParams(layoutParamsOf(screen));
            return view;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static void renderText(Context context, FlowScreen stepLayout, TextStyle textStyle, TextView tw, String text, Boolean shouldHideBeforeLoading) {
        // The view is hidden while styling and shown again on its next post, so the unstyled text
        // is not seen.
        if (Boolean.TRUE.equals(shouldHideBeforeLoading)) {
            tw.setVisibility(View.INVISIBLE);
        }
        if (text != null) {
            tw.setText(PushViewBuilder.toSpannedText(text));
        }
        if (stepLayout != null) {
            tw.setGravity(GravityHelper.gravityFor(stepLayout.alignment));
        }
        if (textStyle != null) {
            if (ColorHelper.isValidColor(textStyle.textColor)) {
                // Invalid or missing colours keep the view's default text colour instead of
                // throwing in parseColor.
                tw.setTextColor(Color.parseColor(textStyle.textColor));
            }
            if (textStyle.textSize != null) {
                // Sizes follow the system font scale only when setShouldScaleFontSize is on.
                tw.setTextSize(Plotline.getShouldScaleFontSize() ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, textStyle.textSize);
            }
            // Only weights above 700 become bold; 700 itself stays normal.
            if (textStyle.fontWeight > 700) {
                tw.setTypeface(tw.getTypeface(), Typeface.BOLD);
            }
            if (textStyle.maxLines > 0) {
                tw.setMaxLines(textStyle.maxLines);
            }
            // With a style present, the background is always replaced, which on a Button drops its
            // default look.
            tw.setBackground(backgroundOf(textStyle));
        }
        if (Boolean.TRUE.equals(shouldHideBeforeLoading)) {
            tw.post(() -> tw.setVisibility(View.VISIBLE));
        }
    }

    // The fill ("color", else "backgroundColor"), border and corners of a style.
    public static GradientDrawable backgroundOf(TextStyle textStyle) {
        GradientDrawable shape = new GradientDrawable();
        // Example: color "bad" and backgroundColor "#FF0000" fill red; if both are invalid, the
        // fill is transparent.
        String fill = ColorHelper.isValidColor(textStyle.color) ? textStyle.color : textStyle.backgroundColor;
        shape.setColor(ColorHelper.isValidColor(fill) ? Color.parseColor(fill) : Color.TRANSPARENT);
        shape.setCornerRadius(DensityUtils.dpToPx(textStyle.cornerRadius));
        if (textStyle.borderWidth > 0 && ColorHelper.isValidColor(textStyle.borderColor)) {
            // The stroke is drawn only when both a positive width and a valid colour are given.
            shape.setStroke((int) DensityUtils.dpToPx(textStyle.borderWidth), Color.parseColor(textStyle.borderColor));
        }
        return shape;
    }

    // Width and height: -1 matches the parent, > 0 is in dp, otherwise wraps; margins in dp.
    public static LinearLayout.LayoutParams layoutParamsOf(FlowScreen screen) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PlotlineUtils.convertDimension(screen.width), PlotlineUtils.convertDimension(screen.height));
        // margins is ordered [top, right, bottom, left], while setMargins takes left, top, right,
        // bottom. At density 2, margins {8, 0, 16, 4} give left 8, top 16, right 0 and bottom 32
        // px, each truncated to int.
        params.setMargins((int) DensityUtils.dpToPx(screen.margins[3]), (int) DensityUtils.dpToPx(screen.margins[0]),
                (int) DensityUtils.dpToPx(screen.margins[1]), (int) DensityUtils.dpToPx(screen.margins[2]));
        return params;
    }

    public static void setClick(View view, ClickAction clickAction, FlowStep step, ActionCallback actionCallback, boolean dismissLayout) {
        // With no action, or NONE, no listener is set, so the view stays unclickable.
        if (clickAction == null || "NONE".equals(clickAction.effect)) {
            return;
        }
        view.setOnClickListener(v -> {
            if (actionCallback != null) {
                // A requireDismiss set on the action wins; only a null value falls back to
                // dismissLayout.
                boolean requireDismiss = clickAction.requireDismiss != null ? clickAction.requireDismiss : dismissLayout;
                actionCallback.onAction(FlowStep.idOf(step), clickAction.action, clickAction.effect, clickAction.target,
                        clickAction.platform, requireDismiss, false);
            }
        });
    }

    /**
     * The step actions that flows and modals share. Runs the effect (REDIRECT to the redirect URL
     * listener else a VIEW intent, CALLBACK to the redirect listener, TRACK_EVENT, IDENTIFY_USER;
     * redirects and callbacks only for the ANDROID platform) and answers what the screen does
     * next: NEXT, DISMISS, or null to stay.
     */
    public static String runAction(Context context, String effect, String target, String platform, boolean requireDismiss) {
        // With no effect, the only question is whether to close.
        if (effect == null) {
            return requireDismiss ? DISMISS : null;
        }
        try {
            switch (effect) {
                case NEXT:
                case DISMISS:
                    // NEXT and DISMISS are returned even when requireDismiss is false.
                    return effect;
                case "REDIRECT":
                    // Redirects for any other platform, or with no target, do nothing and fall
                    // through to the requireDismiss answer.
                    if (target != null && "ANDROID".equals(platform)) {
                        if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                            Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                            if (!(context instanceof Activity)) {
                                // Starting an activity from a context that is not an Activity
                                // needs a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }
                    }
                    break;
                case "CALLBACK":
                    if (target != null && "ANDROID".equals(platform)) {
                        // The target must be JSON. If parsing fails, the exception is caught below
                        // and no data is sent.
                        PlotlinePush.getInstance().sendClickData(new JSONObject(target));
                    }
                    break;
                case "TRACK_EVENT":
                    if (target != null) {
                        JSONObject targetObj = new JSONObject(target);
                        // properties is optional, but eventName is required. Without it, getString
                        // throws and no event is tracked.
                        JSONObject properties = targetObj.has("properties") ? targetObj.getJSONObject("properties") : new JSONObject();
                        Plotline.track(targetObj.getString("eventName"), properties);
                    }
                    break;
                case "IDENTIFY_USER":
                    if (target != null) {
                        Plotline.identify(new JSONObject(target));
                    }
                    break;
            }
        } catch (Exception e) {
            // Failures are logged only, and the answer is the same as on success.
            DebugHelper.logException(e);
        }
        // Unknown effects also land here, so they only close the screen when requireDismiss is
        // true.
        return requireDismiss ? DISMISS : null;
    }
}
