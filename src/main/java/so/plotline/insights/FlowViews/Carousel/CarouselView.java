/*
 * Builds a horizontal paging carousel on a ViewPager2. It works either from flow screens and their
 * built views, or, in card mode, from ready-made card views at a fixed row height. When looping is
 * on, the pager list has a clone of the last item in front and a clone of the first item at the
 * end. toRealIndex maps pager positions back to item indices, and an idle-state callback jumps off
 * a clone onto the matching real page without animation. Both constructors fill the view list and
 * then call setupViews, which builds the pager, its page callback, optional dot indicators and
 * auto-scroll. Auto-scroll is one delayed Runnable on a shared Handler; page changes cancel and
 * re-post it, and destroy, or detaching in card mode, stops it.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PagerContainer;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.InsightsHelper.ActionCallback;
import so.plotline.insights.Models.CarouselConfig;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class CarouselView extends RelativeLayout {
    public ActionCallback actionListener;
    public boolean dismissLayout;
    public FlowStep flowStep;
    public boolean isFrameLayout;
    public FlowScreen stepLayout;

    public int pagerId = 1001;
    public ViewPager2 viewPager;
    public CarouselConfig config;

    public PagerContainer pageContainer;
    public Handler handler;
    public Runnable autoScrollRunnable;

    /**
     * Set when a new page position first shows up in onPageScrolled and cleared only in
     * updateIndicators, so further scroll frames skip indicator and auto-scroll work until the
     * dots are restyled.
     */
    public Boolean scrollLocked = false;

    public ImageView[] indicators;
    public int currentPosition;
    /**
     * Counts real items only, never the edge clones, so in loop mode pager positions run from 0 to
     * itemCount + 1.
     */
    public int itemCount = 0;
    public Runnable onHeightChanged;
    public ArrayList<View> views = new ArrayList<>();
    public boolean cardMode = false;
    public ArrayList<View> cardViews;
    public CardChangeListener cardListener;

    public int rowHeightPx; // desired carousel row height
    public int cardWidthPx; // clamped card width
    public int viewportWidth; // carousel width, derived from card width when not set
    public double sideScale; // clamped to 0.1..1
    public double peekRatio; // per-card peek ratio
    /**
     * Set once by destroy; startAutoScroll and onAttachedToWindow check it so nothing new is
     * posted afterwards.
     */
    public boolean isDestroyed = false;


    /**
     * Flow-screen mode: config and the fields above must be assigned before withEdgeClones, which
     * reads config.loop, the screen list and the step, action and layout flags to build the clone
     * views.
     */
    public CarouselView(Context context, FlowScreen stepLayout, ArrayList<View> viewList, FlowStep step, ActionCallback action, boolean isFrameLayout, boolean dismissLayout) {
        super(context);

        this.stepLayout = stepLayout;
        this.config = stepLayout.carouselConfig;

        itemCount = stepLayout.screens.size();

        this.flowStep = step;
        this.actionListener = action;
        this.isFrameLayout = isFrameLayout;
        this.dismissLayout = dismissLayout;

        views = withEdgeClones(viewList);
        setupViews(context);
    }

    /**
     * Card mode: the caller supplies the cards and, for looping, prebuilt clone views; sizes and
     * ratios are normalised here before setupViews runs.
     */
    public CarouselView(Context context,
                        ArrayList<View> cardViews,
                        View leadingCloneView,
                        View trailingCloneView,
                        CarouselConfig config,
                        int rowHeightPx,
                        int cardWidthPx,
                        double peekRatio,
                        CardChangeListener cardListener,
                        Runnable onHeightChanged) {
        super(context);

        if (cardViews == null) cardViews = new ArrayList<>();
        this.cardViews = cardViews;
        this.itemCount = this.cardViews.size();

        this.cardListener = cardListener;
        this.onHeightChanged = onHeightChanged;
        this.cardMode = true;

        this.pagerId = ViewCompat.generateViewId();

        // Works on a new CarouselConfig built from the given one, or from defaults when null, and
        // loop is later forced off on this new object when looping cannot be used.
        this.config = new CarouselConfig(config != null ? config : new CarouselConfig());

        // Non-positive, NaN or infinite ratios become 0, e.g. -0.2 gives 0 while 0.15 stays 0.15.
        this.peekRatio = (peekRatio > 0 && !Double.isInfinite(peekRatio) && !Double.isNaN(peekRatio)) ? peekRatio : 0;
        this.rowHeightPx = Math.max(1, rowHeightPx);
        this.cardWidthPx = Math.max(1, cardWidthPx);

        // With side scaling on, a missing scale defaults to 0.8 and any value is clamped to 0.1..1
        // (1.5 becomes 1.0); with it off, cards keep full scale 1.0.
        this.sideScale = (Boolean.TRUE.equals(this.config.sideScaleEnabled))
                ? clamp(this.config.sideScale != null ? this.config.sideScale : 0.8, 0.1, 1.0)
                : 1.0;

        // Looping needs more than one card and both clone views; otherwise loop is switched off,
        // so every later loop check sees false and pager positions equal card indices.
        if (Boolean.TRUE.equals(this.config.loop) && this.cardViews.size() > 1 && leadingCloneView != null && trailingCloneView != null) {
            views.add(leadingCloneView);
            views.addAll(this.cardViews);
            views.add(trailingCloneView);
        } else {
            this.config.loop = false;
            views.addAll(this.cardViews);
        }

        int start = 0;
        if (!this.cardViews.isEmpty()) {
            // Keeps the start on a real card: startIndex 7 with 3 cards gives 2, and -1 gives 0;
            // an empty list starts at 0.
            start = (int) clamp(this.config.startIndex, 0, this.cardViews.size() - 1);
        }

        this.currentPosition = start;

        setupViews(context);
    }

    // wrap your carousel items with edge clones and return final views list
    public final ArrayList<View> withEdgeClones(ArrayList<View> viewList) {
        // Without looping the given list is returned as is; with looping the screen list must be
        // non-empty, because its first and last entries are read.
        if (!config.loop) return viewList;

        ArrayList<View> listWithClones = new ArrayList<>();
        FlowScreen firstScreen = stepLayout.screens.get(0);
        FlowScreen lastScreen = stepLayout.screens.get(stepLayout.screens.size() - 1);

        // build clones
        View leadingClone = FlowViewBuilder.buildView(getContext(), lastScreen, flowStep, actionListener, isFrameLayout, dismissLayout);
        View trailingClone = FlowViewBuilder.buildView(getContext(), firstScreen, flowStep, actionListener, isFrameLayout, dismissLayout);

        // The leading clone shows the last screen and the trailing clone the first, so swiping
        // past either end shows the page that looping leads to.
        listWithClones.add(leadingClone);
        listWithClones.addAll(viewList);
        listWithClones.add(trailingClone);

        return listWithClones;
    }

    /**
     * The adapter is set before the first setCurrentItem so the start page exists, and the page
     * callback is registered only after that jump.
     */
    private void setupViews(final Context context) {
        this.setGravity(Gravity.CENTER); // default gravity of this layout

        // When a container is created, the pager and the indicator row are added to it instead of
        // directly to this layout.
        if (config.usePageContainer) {
            pageContainer = new PagerContainer(context);
        }

        viewPager = new ViewPager2(context);

        // Card mode fixes the pager height to the row height; flow mode wraps its content and may
        // be resized later by measureHeight.
        RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                cardMode ? rowHeightPx : ViewGroup.LayoutParams.WRAP_CONTENT
        );

        viewPager.setLayoutParams(vpParams);

        // we need an id to link indicators
        viewPager.setId((pagerId));
        viewPager.setAdapter(new FlowViewAdapter(views));

        if (!cardMode && stepLayout.carouselConfig.measureOnLoad) {
            measureHeight(views);
        }

        // Side scaling lets neighbouring pages show beside the current one: clipping is turned off
        // and one offscreen page is kept on each side so they are laid out.
        if (config.sideScaleEnabled) {
            viewPager.setClipToPadding(false);
            viewPager.setClipChildren(false);
            viewPager.setOffscreenPageLimit(1);

            if (cardMode) {
                applyCenterPadding();
            } else {
                // center the page once the pager width is known
                try {
                    // Runs after the first layout and removes itself, since the padding depends on
                    // the pager width; e.g. width 1000 at sideScale 0.8 shows 800 px and pads 100
                    // px on each side.
                    viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int width = viewPager.getWidth();
                            int visible = (int) (width * config.sideScale);
                            int sidePadding = (width - visible) / 2;
                            viewPager.setPadding(sidePadding, 0, sidePadding, 0);
                        }
                    });
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // The margin between pages is configured in dp and converted to pixels.
            viewPager.setPageTransformer(new MarginPageTransformer((int) DensityUtils.dpToPx(config.pageMargin)));
        } else if (cardMode) {
            viewPager.setOffscreenPageLimit(1);
        }

        // initial index accounting for loop padding; card mode starts at its clamped index
        final int startIndex = cardMode ? currentPosition : config.startIndex;
        // Loop mode shifts by one for the leading clone, so startIndex 0 opens on pager index 1,
        // the first real page.
        int initial = config.loop ? (startIndex + 1) : startIndex;
        viewPager.setCurrentItem(initial, false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Starts at the same pager index as the initial jump, so only a move to another page
            // counts as a change.
            public int lastPosition = config.loop ? (startIndex + 1) : startIndex;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires on every scroll frame; this returns while the reported
                // position still equals lastPosition.
                if (position == lastPosition) return;

                if (scrollLocked) return;

                // Cancels any pending auto-scroll step, so its full delay restarts from this
                // change.
                if (handler != null) handler.removeCallbacksAndMessages(null);
                scrollLocked = true;

                if (config.showIndicators) {
                    // Dots use real indices, so a clone position lights the dot of the item it
                    // copies.
                    int realIndexCurrent = config.loop ? toRealIndex(position) : position;
                    int realIndexLast = config.loop ? toRealIndex(lastPosition) : lastPosition;
                    updateIndicators(realIndexCurrent, realIndexLast, context);
                }

                lastPosition = position;

                startAutoScroll();
            }


            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (cardMode) {
                    // Card mode reports the real card index, mapping clone positions to the card
                    // they copy.
                    currentPosition = toRealIndex(position);
                    notifyCardChanged(currentPosition);
                }
                // Re-arms the single delayed auto-scroll step after each selection, which makes
                // auto-scroll keep advancing.
                startAutoScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                try {
                    // At rest on a clone, jumps without animation to the real page it copies; with
                    // 3 items, resting on index 4 goes to 1 and resting on 0 goes to 3, and
                    // lastPosition is set to that real page.
                    if (config.loop && state == ViewPager2.SCROLL_STATE_IDLE) {
                        int pos = viewPager.getCurrentItem();
                        int last = itemCount; // real last

                        if (pos == last + 1) { // at trailing clone
                            viewPager.setCurrentItem(1, false);
                            lastPosition = 1;

                            // After wrapping forward the first dot becomes active and the last dot
                            // inactive; the backward case below does the reverse.
                            if (config.showIndicators) updateIndicators(0, last - 1, context);

                        } else if (pos == 0) { // at leading clone
                            viewPager.setCurrentItem(last, false);
                            lastPosition = last;

                            if (config.showIndicators) updateIndicators(last - 1, 0, context);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        });

        if (pageContainer != null) {
            pageContainer.addView(viewPager);
            this.addView(pageContainer);
        } else {
            this.addView(viewPager);
        }

        if (config.showIndicators) setupIndicators(context);
        if (config.autoScroll) startAutoScroll();
    }


    /**
     * Posts to the pager so its width is known, measures every view at that exact width with
     * unbounded height, and sets the pager height to the tallest. With side scaling the height is
     * scaled too: a tallest view of 400 px at sideScale 0.8 gives 320 px. A tallest height of 0
     * leaves the layout unchanged.
     */
    public final void measureHeight(ArrayList<View> views) {
        if (views != null && !views.isEmpty()) {
            try {
                viewPager.post(() -> {
                    int maxHeight = 0;
                    for (View view : views) {
                        view.measure(
                                View.MeasureSpec.makeMeasureSpec(viewPager.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        );
                        maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
                    }

                    if (maxHeight > 0) {
                        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                        params.height = maxHeight;

                        if (config.sideScaleEnabled) {
                            params.height = (int) (maxHeight * config.sideScale);
                        }

                        viewPager.setLayoutParams(params);
                        viewPager.requestLayout();
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * With itemCount 3, pager 0 (leading clone) gives 2, pager 4 (trailing clone) gives 0, and
     * pager 2 gives 1.
     */
    public final int toRealIndex(int pagerIndex) {
        if (!config.loop) return pagerIndex;

        if (pagerIndex == 0) return itemCount - 1; // leading-clone

        if (pagerIndex == itemCount + 1) return 0; // trailing-clone

        return pagerIndex - 1; // shift for leading-clone
    }

    /**
     * Builds one dot per real item and marks the start index active. It returns early with no
     * items, no context, or a start index past the last item; indicators then stays null, and
     * updateIndicators and styleIndicator do nothing.
     */
    public final void setupIndicators(final Context context) {
        try {
            int count = itemCount;
            int startIndex = cardMode ? currentPosition : config.startIndex;
            if (count == 0 || context == null || startIndex >= count) return;

            LinearLayout layout = new LinearLayout(context);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            boolean attachToPager = Boolean.TRUE.equals(config.indicatorsOnPager);

            if (attachToPager) {
                // to be inside carousel bounds (like tab layout)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, pagerId);
            } else {
                // at the bottom of this layout, or below the carousel
                if (!cardMode && (stepLayout.carouselHeight == -1 || getHeight() >= DensityUtils.heightLimit(context, 0))) {
                    // Flow mode pins the dots to the bottom when the carousel height is -1 or this
                    // view is at least the height limit; otherwise, and always in card mode, they
                    // sit below the pager.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    params.addRule(RelativeLayout.BELOW, pagerId);
                }
            }

            layout.setLayoutParams(params);
            layout.setPadding(0, (int) DensityUtils.dpToPx(config.indicatorTopPadding),
                    0, (int) DensityUtils.dpToPx(config.indicatorBottomPadding));
            layout.setGravity(Gravity.CENTER);

            indicators = new ImageView[count];
            for (int i = 0; i < count; i++) {
                indicators[i] = new ImageView(context);
                indicators[i].setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                if (i == startIndex) {
                    styleIndicator(i, config.activeSize, context, config.activeColor);
                } else {
                    styleIndicator(i, config.inactiveSize, context, config.inactiveColor);
                }
                final int indicatorIndex = i;

                // Maps the dot index to a pager index, adding one in loop mode to skip the leading
                // clone, and scrolls there with animation.
                indicators[i].setOnClickListener(v -> {
                    int index = indicatorIndex;
                    try {
                        if (viewPager != null) {
                            if (Boolean.TRUE.equals(config.loop)) index += 1;
                            viewPager.setCurrentItem(index, true);
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });

                layout.addView(indicators[i]);
            }

            if (pageContainer != null) {
                pageContainer.addView(layout);
            } else {
                this.addView(layout);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Restyles only the new and previous dots, and ignores positions outside the dot array.
     * scrollLocked is cleared only when the dots exist and the new position is valid.
     */
    public final void updateIndicators(int position, int lastPosition, Context context) {
        try {
            ImageView[] indicators = this.indicators;
            if (indicators == null) return;
            if (context == null) return;
            if (position < 0 || position >= indicators.length) return;

            // update active indicator
            styleIndicator(position, config.activeSize, context, config.activeColor);

            // update previous indicator
            if (lastPosition >= 0 && lastPosition < this.indicators.length && lastPosition != position) {
                styleIndicator(lastPosition, config.inactiveSize, context, config.inactiveColor);
            }

            scrollLocked = false;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A valid colour tints the indicator drawable; otherwise the theme's default drawable is used.
     * Sizes are in dp, and card mode floors the size at 1 and the spacing at 0. The first dot gets
     * no leading margin, so spacing appears only between dots. Setting the params back applies the
     * new size and margin.
     */
    public final void styleIndicator(int index, int size, Context context, String color) {
        try {
            ImageView[] indicators = this.indicators;
            if (indicators == null) return;
            if (index < 0 || index >= indicators.length) return;
            if (indicators[index] == null) return;

            // setting drawable resource for indicator
            if (ColorHelper.isValidColor(color)) {
                indicators[index].setImageDrawable(ColorHelper.tintedDrawable(context, R.drawable.plotline_carousel_indicator, Color.parseColor(color)));
            } else {
                indicators[index].setImageDrawable(
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.plotline_carousel_indicator, context.getTheme()));
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicators[index].getLayoutParams();
            if (params == null) return;

            // setting indicator size
            int indicatorSize = (int) DensityUtils.dpToPx(cardMode ? Math.max(1, size) : size);
            params.height = indicatorSize;
            params.width = indicatorSize;

            // setting indicator margin
            if (index == 0) {
                params.setMargins(0, 0, 0, 0);
            } else {
                int indicatorSpacing = (int) DensityUtils.dpToPx(cardMode ? Math.max(0, config.indicatorSpacing) : config.indicatorSpacing);
                params.setMargins(indicatorSpacing, 0, 0, 0);
            }

            // after updating all styling, update the layout params
            indicators[index].setLayoutParams(params);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Posts one delayed step and is skipped after destroy, when auto-scroll is off, the delay is
     * not positive, or there are no items. Removing the previous Runnable keeps at most one step
     * from this method pending. The step does not repost itself; the page selection it causes
     * calls this method again.
     */
    public final void startAutoScroll() {
        try {
            if (isDestroyed) return;

            if (!config.autoScroll) return;
            if (config.autoScrollDelay <= 0) return;
            if (itemCount == 0) return;

            if (handler == null) handler = new Handler();
            if (autoScrollRunnable != null) handler.removeCallbacks(autoScrollRunnable);

            autoScrollRunnable = () -> {
                int next = viewPager.getCurrentItem();

                // Loop mode steps forward into the trailing clone, which the idle callback then
                // swaps for the first page; without looping the index wraps, e.g. 3 items at index
                // 2 go to 0.
                if (config.loop) {
                    next += 1;
                } else {
                    // itemCount is non-zero here, as an empty carousel does not scroll.
                    next = (next + 1) % itemCount;
                }
                viewPager.setCurrentItem(next, true);
            };

            handler.postDelayed(autoScrollRunnable, config.autoScrollDelay);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * When viewportWidth is unset it is derived from the card width and scale: 300 px at sideScale
     * 0.75 gives 400 px, so each side is padded by 50 px. The padding is floored at 0.
     */
    public final void applyCenterPadding() {
        try {
            if (viewPager == null) return;
            if (!Boolean.TRUE.equals(config.sideScaleEnabled)) return;

            int vw = viewportWidth;
            if (vw <= 0) vw = (int) Math.round((cardWidthPx / sideScale));

            // base pad to center a card
            int basePad = Math.max(0, (vw - cardWidthPx) / 2);

            viewPager.setPadding(basePad, 0, basePad, 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Passes on only indices inside cardViews, so negative or out-of-range values never reach the
     * listener.
     */
    public final void notifyCardChanged(int real) {
        try {
            if (cardListener != null && real >= 0 && cardViews != null && real < cardViews.size()) {
                cardListener.onCardChanged(real);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * NaN returns min; otherwise the value is bounded, e.g. clamp(1.5, 0.1, 1.0) gives 1.0.
     */
    public static double clamp(double v, double min, double max) {
        if (Double.isNaN(v)) return min;
        return Math.min(Math.max(v, min), max);
    }

    /**
     * Repeated calls do nothing. It cancels all Handler work and drops both listeners, but leaves
     * the views in place.
     */
    public void destroy() {
        try {
            if (isDestroyed) return;
            isDestroyed = true;
            if (handler != null) handler.removeCallbacksAndMessages(null);
            cardListener = null;
            onHeightChanged = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Card mode only: on attach, re-reports the current card and restarts auto-scroll unless
     * destroyed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!cardMode || isDestroyed) return;
        notifyCardChanged(currentPosition);
        if (Boolean.TRUE.equals(config.autoScroll)) {
            startAutoScroll();
        }
    }

    /**
     * Detaching in card mode cancels pending auto-scroll; flow mode leaves the Handler as it is.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!cardMode) return;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receives the real card index, never a clone position, in card mode.
     */
    public interface CardChangeListener {
        void onCardChanged(int position);
    }
}
