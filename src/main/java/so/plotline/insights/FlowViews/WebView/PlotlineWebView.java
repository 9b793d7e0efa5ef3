package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.InsightsHelper;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WebViewConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Track;

/**
 * Plotline WebView.
 * A wrapped WebView that allows HTML content to link actions to Plotline SDK.
 */
public class PlotlineWebView extends WebView {

    /**
     * A lightweight construct for getting actions from the WebView.
     */
    public interface PlotlineWebViewListener {

        /**
         * Notifies Plotline that the webview has declared an action.
         *
         * @param stepId         The current step ID.
         * @param action         The action name.
         * @param effect         The effect for the dialog to follow after the action.
         * @param target         The action target.
         * @param platform       The action platform.
         * @param requireDismiss True if the dialog should be dismissed after the action.
         * @param isDismissed    True if the dialog has already been dismissed by HTML.
         */
        void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }

    public WebViewConfig webViewConfig;
    public boolean preloaded = false;
    public boolean destroyed = false;
    public boolean touchInterceptEnabled = false;
    public Activity activity;
    public FullScreenChromeClient chromeClient;
    public InsightsHelper.ActionCallback actionListener;
    /**
     * A negative value means the slop has not been read yet. It is loaded lazily on the first
     * intercepted touch.
     */
    public int touchSlop = -1;
    public float touchStartX;
    public float touchStartY;


    /**
     * JavaScript bridge exposed to the page as "Plotline".
     */
    public class PlotlineJsBridge {
        public Context context;
        public PlotlineWebViewListener listener;

        public PlotlineJsBridge(Context context, PlotlineWebViewListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onClick(final String action, final String effect, final String target, final String platform, final boolean requireDismiss, final boolean isDismissed) {
            // Exceptions are caught here so that a failing listener never propagates into the
            // JavaScript bridge thread.
            try {
                if (listener != null) {
                    listener.onAction(InsightsHelper.getCurrentStepId(), action, effect, target, platform, requireDismiss, isDismissed);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Override to allow full screen videos.
     */
    public class FullScreenChromeClient extends WebChromeClient {

        public View customView;
        public CustomViewCallback customViewCallback;
        public int originalOrientation;
        public int originalUiVisibility;
        public AlertDialog fullScreenDialog;
        public final PlotlineWebView owner = PlotlineWebView.this;


        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns a 10x10 transparent bitmap, so videos show a blank poster instead of the
            // default placeholder.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            // The order matters. The dialog is dismissed first, then the window flags and
            // orientation are restored, and only then is WebView told the view is gone.
            try {
                // Dismiss if we are showing any view that is a content in the full screen dialog
                if (fullScreenDialog != null) {
                    fullScreenDialog.dismiss();
                    fullScreenDialog = null;
                }

                // Restore state
                owner.activity.getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
                owner.activity.setRequestedOrientation(originalOrientation);

                // Trigger view callback
                customViewCallback.onCustomViewHidden();

                // The original orientation again, in case the callback changed it
                owner.activity.setRequestedOrientation(originalOrientation);

                // Mark as hidden
                customView = null;
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // owner.activity may be null if Track.getActivity found no Activity. Any resulting
            // exception is caught and logged.
            try {
                // If a custom view is already showing, hide it instead
                if (customView != null) {
                    // A second show request while one is active is treated as a toggle back to
                    // inline playback. The new view is not displayed and its callback is not
                    // invoked.
                    onHideCustomView();
                    return;
                }

                // Record state
                customView = view;
                // The current UI visibility and orientation are captured before the dialog changes
                // them, so that onHideCustomView can restore them.
                originalUiVisibility = owner.activity.getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = owner.activity.getRequestedOrientation();

                // Keep the callback
                customViewCallback = callback;

                // Setup alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.FullScreenDialogStyle);
                // The dialog is not cancelable, so the back button cannot dismiss it without going
                // through onHideCustomView.
                builder.setCancelable(false);
                fullScreenDialog = builder.create();

                // Add the custom view into dialog
                FrameLayout container = (FrameLayout) fullScreenDialog.getWindow().getDecorView();
                container.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                Window window = fullScreenDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                }

                // Show dialog
                fullScreenDialog.show();

                // Fullscreen style
                fullScreenDialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);

                // Let the user's rotation decide the orientation
                owner.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, FlowScreen screen) {
        super(context);
        webViewConfig = new WebViewConfig();
        this.activity = Track.getActivity(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Apply WebView settings
        WebViewConfig config = new WebViewConfig();
        if (screen != null && screen.webViewConfig != null) {
            config = screen.webViewConfig;
        }
        webViewConfig = config;
        getSettings().setSupportZoom(config.supportZoom);
        getSettings().setBuiltInZoomControls(config.builtInZoomControls);
        getSettings().setDisplayZoomControls(config.displayZoomControls);

        getSettings().setUseWideViewPort(config.useWideViewPort);
        getSettings().setLoadWithOverviewMode(config.loadWithOverviewMode);

        // Set app chrome client
        chromeClient = new FullScreenChromeClient();
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setWebChromeClient(chromeClient);

        // Load content
        String content = screen != null ? screen.content : null;
        if (content != null) {
            // loadAsHtml forces inline loading. Otherwise content that has both an <html> and a
            // </html> tag is treated as markup, and any other text is loaded as a URL.
            if (config.loadAsHtml || (content.contains("<html>") && content.contains("</html>"))) {
                loadDataWithBaseURL(config.baseUrl, content, "text/html", "UTF-8", null);
            } else {
                loadUrl(content);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Plotline.getInstance().getShouldEnableDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // This listener forwards page actions to actionListener. It runs on the JavaScript bridge
        // thread, not the UI thread.
        addJavascriptInterface(new PlotlineJsBridge(context, new PlotlineWebViewListener() {

            @Override
            public void onAction(String stepId, String action, final String effect, final String target, final String platform, final boolean requireDismiss, final boolean isDismissed) {
                dispatchAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }), "Plotline");
    }


    /**
     * Applies standard step settings.
     *
     * @param step   The step.
     * @param screen The layout.
     */
    public void applyStep(FlowStep step, FlowScreen screen) {
        try {
            // A null step means the view is not in a widget. A step whose type is null would throw
            // here, and the catch below logs it.
            final boolean inWidget = (step != null && step.type.equals("WIDGET"));
            final WebViewConfig config = screen.webViewConfig;

            // Touch interception is turned on only for widget steps whose config requests it. A
            // null config turns it off.
            touchInterceptEnabled = (config != null && config.interceptTouch) && inWidget;

            // Use the step's WebView settings
            if (config != null) {
                // When the config is null, the previous settings are kept, and releaseResources
                // keeps using them.
                webViewConfig = config;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }


    /**
     * Handles touch events so that drags inside the WebView are not taken over by the parent in widget steps.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchInterceptEnabled) {
            try {
                if (touchSlop < 0) {
                    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();

                        if (getParent() != null) {
                            // The parent is blocked from stealing the gesture at touch-down,
                            // before the direction is known. The move case decides later whether
                            // to give it back.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (getParent() != null) {
                            final float dx = Math.abs(event.getX() - touchStartX);
                            final float dy = Math.abs(event.getY() - touchStartY);

                            // Ties (dx equal to dy) count as horizontal. A drag has to pass
                            // touchSlop before any decision is made, so small jitter keeps the
                            // touch-down state.
                            if (dx > touchSlop && dx >= dy && isHorizontallyScrollable()) {
                                // Keep horizontal drags in the WebView when it can scroll horizontally
                                getParent().requestDisallowInterceptTouchEvent(true);
                            } else if (dy > touchSlop && dy > dx && !isVerticallyScrollable()) {
                                // Let the parent handle vertical drags if there's nothing to scroll
                                getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Interception is always handed back at the end of a gesture, so the
                        // parent is not left blocked.
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        // The WebView still receives every event, whatever the interception decision.
        return super.onTouchEvent(event);
    }

    /**
     * Returns true if the webview is vertically scrollable.
     *
     * @return True if it is scrollable.
     */
    public final boolean isVerticallyScrollable() {
        try {
            int height = computeVerticalScrollRange();
            int viewport = computeVerticalScrollExtent();
            // The view counts as scrollable only when the content range is larger than the visible
            // extent. If the two are equal, there is nothing to scroll.
            return height > viewport;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the webview is horizontally scrollable.
     *
     * @return True if it can scroll horizontally.
     */
    public final boolean isHorizontallyScrollable() {
        try {
            int width = computeHorizontalScrollRange();
            int viewport = computeHorizontalScrollExtent();
            return width > viewport;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the action listener.
     *
     * @param listener The listener.
     */
    public void setActionListener(InsightsHelper.ActionCallback listener) {
        actionListener = listener;
    }

    /**
     * Sets whether the view was preloaded.
     *
     * @param preloaded Whether the view was preloaded.
     */
    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    /**
     * Stops processes in the webview, and marks it as destroyed.
     */
    public void releaseResources() {
        // Prevent double-destroying the webview
        if (destroyed) {
            return;
        }
        // The view is marked destroyed before the steps run. A release that throws partway is
        // therefore never retried.
        destroyed = true;

        try {
            // Each step is turned on by its own flag in webViewConfig, which comes from the
            // WebViewConfig most recently applied. The steps run in order: stop loading, pause,
            // pause timers, blank the page, remove the bridge, destroy.
            if (webViewConfig.stopLoadingOnRelease) {
                stopLoading();
            }

            if (webViewConfig.pauseOnRelease) {
                onPause();
            }

            if (webViewConfig.pauseTimersOnRelease) {
                // pauseTimers affects every WebView in the process, not just this one.
                pauseTimers();
            }

            if (webViewConfig.loadBlankOnRelease) {
                loadUrl("about:blank");
            }

            if (webViewConfig.removeJsInterfaceOnRelease) {
                removeJavascriptInterface("Plotline");
            }

            if (webViewConfig.destroyOnRelease) {
                destroy();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();

            // Release if not preloaded
            if (!preloaded && !destroyed) {
                releaseResources();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }


    /**
     * Dispatches action callback.
     *
     * @param stepId         The current step ID.
     * @param action         The action name.
     * @param effect         The action effect.
     * @param target         The action target.
     * @param platform       The action platform.
     * @param requireDismiss True if it requires dismiss.
     * @param isDismissed    True if dialog is already dismissed.
     */
    public void dispatchAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        // Actions that arrive while no listener is set are dropped silently.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
