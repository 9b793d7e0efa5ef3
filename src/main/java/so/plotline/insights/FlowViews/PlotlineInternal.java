/*
 * Locates app elements and captures screenshots through one lazily created shared instance that
 * holds two replaceable callbacks. The position callback looks for an element first as a native
 * View, then among stored Compose coordinates for the current page, then inside an active WebView,
 * and reports the result to listeners as a ViewPosition, a presence list or a JSON array. The
 * screenshot callback copies the activity window, or a visible dialog fragment's window, into a
 * bitmap. captureScreen first tries to copy a large extra window above the activity, found by
 * reflection over the process's window list, and falls back to the screenshot callback when that
 * is not allowed or fails. The remaining static helpers filter those windows, read their surfaces
 * and offsets, and place a window bitmap onto a screen-sized canvas.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.InsightsHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.PositionTasks;

/**
 * Holds the two callbacks that the rest of the library reaches through getInstance(); both can be
 * swapped with the static setters.
 */
public class PlotlineInternal {
	public static PlotlineInternal instance;

	/**
	 * Creates the instance on the first call; later calls return the same object, so callbacks set
	 * through the static setters stay in effect.
	 */
	public static PlotlineInternal getInstance() {
		if (instance == null) {
			instance = new PlotlineInternal();
		}
		return instance;
	}

	/**
	 * Default element locator; setPositionCallback can replace it, and callers reach whichever
	 * implementation is current through getViewPositionCallback.
	 */
	public PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {
		@Override
		public void getViewPosition (final Activity activity, final String fragmentId,
									 final String viewId, ClientElementSelector clientElementSelector,
									 final PlotlineViewPositionCompleteListener plotlineViewPositionCompleteListener) {
			// Lookup order is native View, then Compose coordinates, then WebView; the first
			// source that matches decides the result and returns.
			View view = InsightsHelper.findElementView(activity, fragmentId, viewId, clientElementSelector);
			if (view != null) {
				// Posting defers the visibility check and frame measurement to the view's UI
				// message queue, so onViewReady is called later rather than before this method
				// returns.
				view.post(() -> {
					boolean isVisible = false;
					try {
						// The node is taken from the shared pool, filled from the view, read once
						// and recycled; an exception leaves isVisible false, so the listener gets
						// null.
						AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
						view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
						isVisible = accessibilityNodeInfo.isVisibleToUser();
						accessibilityNodeInfo.recycle();
					} catch (Exception e) {
						DebugHelper.logException(e);
					}
					if (isVisible) {
						plotlineViewPositionCompleteListener.onViewReady(new ViewPosition(DensityUtils.getViewFrame(view), DensityUtils.getViewBounds(view)));
					} else {
						plotlineViewPositionCompleteListener.onViewReady(null);
					}
				});
				return;
			}
			ComposeCoordinate composeCoordinate;
			// Uses a Compose coordinate only if one is stored for the current page and viewId, is
			// not null, was recorded more than 500 ms ago and has a matching fragment id. With
			// timestamp 10,000 and now 10,400 the test 10,000 < 9,900 fails and the lookup falls
			// through to the WebView branch.
			if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), viewId)) && (composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), viewId))) != null && composeCoordinate.timestamp < System.currentTimeMillis() - 500 && PlotlineUtils.equalsNullSafe(fragmentId, composeCoordinate.fragmentId)) {
				// Occlusion is checked only when that setting is on; an occluded element reports
				// null even though its bounds are known.
				if (Plotline.getInstance().getShouldDetectOccludedViews() && PlotlineUtils.isCoveredInActivity(activity, composeCoordinate.bounds)) {
					DebugHelper.log("Compose element " + viewId + " is occluded by another view");
					plotlineViewPositionCompleteListener.onViewReady(null);
					return;
				}
				// The stored Compose bounds serve as both the frame and the bounds of the
				// position.
				plotlineViewPositionCompleteListener.onViewReady(new ViewPosition(composeCoordinate.bounds,  composeCoordinate.bounds));
				return;
			}
			if (WebViewHelper.isWebViewActive()) {
				DebugHelper.log("Search all elements in WebView");
				// The result arrives asynchronously through onRect; onElements and
				// onPresentObjects are not used for a single-element search.
				WebViewHelper.searchElement(fragmentId, viewId, new WebViewHelper.SearchCallback() {
					@Override
					public void onElements(JSONArray elements) {
					}

					@Override
					public void onRect(RectF rect) {
						if (rect == null) {
							plotlineViewPositionCompleteListener.onViewReady(null);
							return;
						}
						RectF webRect = DensityUtils.getViewBounds(WebViewHelper.getInstance().windowOffset);
						// Translates the WebView-relative rect by the WebView's left and top. A
						// rect (10, 20, 110, 70) with the WebView at left 0, top 200 becomes (10,
						// 220, 110, 270).
						RectF activityRect = new RectF(rect.left + webRect.left, rect.top + webRect.top, rect.right + webRect.left, rect.bottom + webRect.top);
						plotlineViewPositionCompleteListener.onViewReady(new ViewPosition(activityRect, activityRect));
					}

					@Override
					public void onPresentObjects(List<ElementSearchObject> elementSearchObjects) {

					}
				});
				return;
			}
			// No source matched, so the listener gets null synchronously.
			plotlineViewPositionCompleteListener.onViewReady(null);
		}

		@Override
		public void getAllElements(final Activity activity, final PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener) {
			// collectPositions gathers native element positions; Compose entries for the current
			// page are appended to that same array before it is handed on.
			PositionTasks.collectPositions(activity, jsonArray -> {
				try {
					for (Map.Entry<Pair<String,String>,ComposeCoordinate> entry: Plotline.getInstance().getComposeCoordinates().entrySet()){
						Pair<String, String> key = entry.getKey();
						ComposeCoordinate value = entry.getValue();
						// Entries from other pages and null coordinates are skipped, and entries
						// failing the margin check, called here with a null filter, are left out.
						if (value != null && key.first.equals(Plotline.getInstance().getCurrentPage())) {
							if (!DensityUtils.isWithinMargins(activity, value.bounds, null)) {
								continue;
							}
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("clientElementId", key.second);
							jsonObject.put("clientFragmentId", value.fragmentId);
							jsonObject.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(key.second));
							JSONObject position = new JSONObject();
							// Bounds are cast to int, dropping fractions: a left of 12.7 becomes x
							// 12.
							position.put("x", (int)(value.bounds.left));
							position.put("y", (int)(value.bounds.top));
							position.put("width", (int)(value.bounds.width()));
							position.put("height", (int)(value.bounds.height()));
							jsonObject.put("position", position);
							DebugHelper.log("Adding position for " + jsonObject);
							jsonArray.put(jsonObject);
						}
					}
				} catch (Exception e) {
					DebugHelper.logException(e);
				}
				// Runs even after an exception in the loop, delivering whatever was appended
				// before it.
				plotlineScreenshotPositionsCompleteListener.onPositionsReady(jsonArray);
			});
		}

		@Override
		public View getView(Activity activity, String fragmentId, String elementId, ClientElementSelector clientElementSelector) {
			return InsightsHelper.findElementView(activity, fragmentId, elementId, clientElementSelector);
		}

		// Synchronous check used by areViewsPresent; returns true only when the element is found
		// and passes every enabled check.
		public boolean isElementVisible(Activity activity, String fragmentId, String elementId,
										JSONArray marginFilter, ClientElementSelector clientElementSelector) {
			// Starts true so that, with the accessibility check switched off, a found view counts
			// as visible unless the margin or size checks reject it.
			boolean isVisible = true;
			View view = InsightsHelper.findElementView(activity, fragmentId, elementId, clientElementSelector);
			if (view != null) {
				try {
					if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
						AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
						view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
						isVisible = accessibilityNodeInfo.isVisibleToUser();
						accessibilityNodeInfo.recycle();
					}
					DebugHelper.log("Element Visibility for elementID " + elementId + " is " + isVisible);
					if (isVisible && marginFilter != null) {
						// A visible view that fails the margin filter is reported absent.
						if (!DensityUtils.isWithinMargins(activity, new ViewPosition(DensityUtils.getViewFrame(view), DensityUtils.getViewBounds(view)).withOffset(0,0), marginFilter )) {
							DebugHelper.log("Element going out of screen with elementID " + elementId);
							return false;
						}
					}
					// A zero width or height makes the element absent even when it reports as
					// visible.
					if (view.getWidth() == 0) {
						return false;
					}
					if (view.getHeight() == 0) {
						return false;
					}
					return isVisible;
				} catch (Exception e) {
					DebugHelper.logException(e);
				}
				// Reached only when a check throws; the error counts as not visible.
				return false;
			}
			ComposeCoordinate composeCoordinate;
			// Same Compose conditions as in getViewPosition, with the margin filter applied as
			// well; a found native view never reaches this branch.
			if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId)) && (composeCoordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId))).timestamp < System.currentTimeMillis() - 500 && DensityUtils.isWithinMargins(activity, composeCoordinate.bounds, marginFilter)  && PlotlineUtils.equalsNullSafe(fragmentId, composeCoordinate.fragmentId)) {
				if (Plotline.getInstance().getShouldDetectOccludedViews() && PlotlineUtils.isCoveredInActivity(activity, composeCoordinate.bounds)) {
					DebugHelper.log("Compose element " + elementId + " is occluded by another view");
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public void areViewsPresent(Activity activity,
									List<ElementSearchObject> findElements,
									PlotlineViewsPresenceListener plotlineViewsPresenceListener) {
			List<ElementSearchObject> presentList = new ArrayList<>();
			// An empty request is answered at once with an empty list, without searching the
			// WebView.
			if (findElements.size() == 0) {
				plotlineViewsPresenceListener.onViewsPresent(presentList);
				return;
			}
			// Native and Compose elements are checked one at a time; an element that exists only
			// in the WebView fails here and may be added by the WebView search below.
			for (ElementSearchObject elementSearchObject: findElements) {
				if (isElementVisible(activity, elementSearchObject.clientFragmentId, elementSearchObject.clientElementId, elementSearchObject.marginFilter, elementSearchObject.clientElementSelector)) {
					presentList.add(elementSearchObject);
				}
			}
			if (WebViewHelper.isWebViewActive() ) {
				DebugHelper.log("Checking for elements in WebView");
				// When a WebView is active, the listener is called only from onPresentObjects,
				// after the web matches are appended to the ones found here.
				WebViewHelper.searchElements(findElements, new WebViewHelper.SearchCallback() {
					@Override
					public void onElements(JSONArray elements) {

					}

					@Override
					public void onRect(RectF rect) {

					}

					@Override
					public void onPresentObjects(List<ElementSearchObject> elementSearchObjects) {
						DebugHelper.log("Found elements in Webview:"+elementSearchObjects.size());
						presentList.addAll(elementSearchObjects);
						plotlineViewsPresenceListener.onViewsPresent(presentList);
					}
				});
				return;
			}
			plotlineViewsPresenceListener.onViewsPresent(presentList);
		}
	};

	/**
	 * Default screenshot implementation; captureScreen falls back to it, and setScreenshotCallback
	 * can replace it.
	 */
	public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
		@Override
		public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback bitmapCallback) {
			DialogFragment dialogFragment = findCurrentDialogFragment();
			// The root view reached from the content view sets both the bitmap size and the copy
			// rect.
			View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
			Bitmap screenBitmap;
			// PixelCopy from a Window needs API 26; older versions draw through the view's drawing
			// cache instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				screenBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				int[] locationOfViewInWindow = new int[2];
				view.getLocationInWindow(locationOfViewInWindow);
				Window win = activity.getWindow();
				// Copies from the dialog fragment's window when it has one and shows visible
				// content, so the dialog appears in the shot; the rect still comes from the
				// activity root view.
				if (dialogFragment != null
						&& dialogFragment.getDialog() != null && dialogFragment.getDialog().getWindow() != null
						&& PlotlineUtils.hasVisibleContent(dialogFragment)) {
					win = dialogFragment.getDialog().getWindow();
				}
				try {
					// The listener runs on the main looper; any result other than SUCCESS yields a
					// null bitmap.
					PixelCopy.request(win,
							new Rect(locationOfViewInWindow[0], locationOfViewInWindow[1], locationOfViewInWindow[0] + view.getWidth(), locationOfViewInWindow[1] + view.getHeight()),
							screenBitmap,
							new PixelCopy.OnPixelCopyFinishedListener() {
								@Override
								public void onPixelCopyFinished(int copyResult) {
									if (copyResult == PixelCopy.SUCCESS) {
										bitmapCallback.onBitmap(screenBitmap);
									} else {
										bitmapCallback.onBitmap(null);
									}
								}
							},
							new Handler(Looper.getMainLooper()));
				} catch (Exception e) {
					// If PixelCopy.request throws, there is no screenshot, as when the copy fails.
					DebugHelper.logException(e);
					bitmapCallback.onBitmap(null);
				}
			} else {
				view.setDrawingCacheEnabled(true);
				// The cache bitmap is copied before the cache is disabled, because disabling it
				// releases the cached bitmap.
				screenBitmap = Bitmap.createBitmap(view.getDrawingCache());
				view.setDrawingCacheEnabled(false);
				bitmapCallback.onBitmap(screenBitmap);
			}
		}
	};

	public PlotlineViewPositionCallback getViewPositionCallback() {
		return viewPositionCallback;
	}

	public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
		this.viewPositionCallback = viewPositionCallback;
	}

	public PlotlineScreenshotCallback getScreenshotCallback() {
		return screenshotCallback;
	}

	public void setScreenshotCallbackField(PlotlineScreenshotCallback screenshotCallback) {
		this.screenshotCallback = screenshotCallback;
	}

	/**
	 * Replaces the element locator on the shared instance, creating the instance if needed.
	 */
	public static void setPositionCallback(PlotlineViewPositionCallback plotlineViewPositionCallback) {
		PlotlineInternal.getInstance().setViewPositionCallback(plotlineViewPositionCallback);
	}

	/**
	 * Replaces the screenshot implementation that captureScreen falls back to.
	 */
	public static void setScreenshotCallback(PlotlineScreenshotCallback plotlineScreenshotCallback) {
		PlotlineInternal.getInstance().setScreenshotCallbackField(plotlineScreenshotCallback);
	}

	/**
	 * Prefers a PixelCopy from the surface of an extra window above the activity, so dialogs and
	 * overlays drawn in separate windows appear; a disallowed case, missing or invalid surface,
	 * zero size, failed copy or exception falls back to the screenshot callback.
	 */
	public static void captureScreen(final Activity activity, final PlotlineScreenshotBitmapCallback bitmapCallback) {
		try {
			if (isTopMostCaptureAllowed(activity)) {
				final View topMostWindowView = getTopMostExtraWindowView(activity);
				Surface surface = null;
				if (topMostWindowView != null) {
					surface = getViewSurface(topMostWindowView);
				}
				// The surface must be valid and the window non-empty before a bitmap is allocated
				// for it.
				if (topMostWindowView != null && surface != null && surface.isValid() && topMostWindowView.getWidth() > 0 && topMostWindowView.getHeight() > 0) {
					Bitmap topMostBitmap = Bitmap.createBitmap(topMostWindowView.getWidth(), topMostWindowView.getHeight(), Bitmap.Config.ARGB_8888);
					int[] locationOfViewInWindow = new int[2];
					topMostWindowView.getLocationInWindow(locationOfViewInWindow);
					Rect copyRect = new Rect(locationOfViewInWindow[0], locationOfViewInWindow[1], locationOfViewInWindow[0] + topMostWindowView.getWidth(), locationOfViewInWindow[1] + topMostWindowView.getHeight());
					DebugHelper.log("captureScreen: PixelCopy from top-most window surface " + topMostWindowView.getWidth() + "x" + topMostWindowView.getHeight());
					PixelCopy.request(surface, copyRect, topMostBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
						@Override
						public void onPixelCopyFinished(int copyResult) {
							if (copyResult == PixelCopy.SUCCESS) {
								// The copied window is placed at its offset on a screen-sized
								// bitmap so its pixels line up with activity coordinates.
								bitmapCallback.onBitmap(alignWindowBitmap(activity, topMostWindowView, topMostBitmap));
							} else {
								getInstance().getScreenshotCallback().onScreenshot(activity, bitmapCallback);
							}
						}
					}, new Handler(Looper.getMainLooper()));
					// Delivery now happens in the copy listener; without this return the fallback
					// below would also call bitmapCallback.
					return;
				}
			}
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		getInstance().getScreenshotCallback().onScreenshot(activity, bitmapCallback);
	}

	/**
	 * Only for the NATIVE framework: returns the first dialog fragment, searched depth-first from
	 * each current fragment, whose root view is a ViewGroup; any other framework or an error gives
	 * null.
	 */
	public static DialogFragment findCurrentDialogFragment() {
		try {
			if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("NATIVE")) {
				for (Fragment fragment: Plotline.getInstance().getCurrentFragments()) {
					DialogFragment dialog = findDialogFragment(fragment);
					if (dialog != null && dialog.getView() instanceof ViewGroup) {
						return dialog;
					}
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			DebugHelper.logException(e);
		}
		return null;
	}

	public static DialogFragment findDialogFragment(Fragment fragment) {
		// Invisible fragments, or ones without a view, are skipped together with their children; a
		// fragment is tested before its children, so an outer dialog wins over a nested one.
		if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
			if (fragment instanceof DialogFragment) {
				return (DialogFragment) fragment;
			}
			if (fragment.getChildFragmentManager() != null) {
				for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
					DialogFragment dialog = findDialogFragment(childFragment);
					if (dialog != null) {
						return dialog;
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * All must hold: an activity on API 26 or later, the top-most capture setting true, the
	 * framework check below, and no dialog fragment showing.
	 */
	public static boolean isTopMostCaptureAllowed(Activity activity) {
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}
		if (!Boolean.TRUE.equals(Plotline.getInstance().getShouldCaptureTopMostWindow())) {
			return false;
		}
		// Because && binds tighter than ||, NATIVE passes on its own while REACT_NATIVE also needs
		// the dialog-window setting.
		if (!("NATIVE".equals(Plotline.getInstance().getFramework()) || "REACT_NATIVE".equals(Plotline.getInstance().getFramework()) && Boolean.TRUE.equals(Plotline.getInstance().getShouldCaptureDialogWindow()))) {
			return false;
		}
		// While a dialog fragment is showing, capture is left to the screenshot callback, which
		// copies from the dialog's own window.
		return findCurrentDialogFragment() == null;
	}

	// Returns only an extra window view above the activity, when dialog window capture is enabled.
	public static View getDialogWindowView(Activity activity) {
		try {
			if (!isTopMostCaptureAllowed(activity)) {
				return null;
			}
			// For NATIVE, isTopMostCaptureAllowed does not test the dialog-window setting, so it
			// is checked here.
			if (!Boolean.TRUE.equals(Plotline.getInstance().getShouldCaptureDialogWindow())) {
				return null;
			}
			return getTopMostExtraWindowView(activity);
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return null;
	}

	// Returns only an extra window view above the activity, when rendering in a dialog window is enabled.
	public static View getRenderInDialogWindowView(Activity activity) {
		try {
			// Unlike getDialogWindowView, this depends only on the render setting, not on API
			// level, framework or a showing dialog fragment.
			if (!Boolean.TRUE.equals(Plotline.getInstance().getShouldRenderInDialogWindow())) {
				return null;
			}
			return getTopMostExtraWindowView(activity);
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return null;
	}

	/**
	 * Returns the window's screen position minus the activity decor view's; {0, 0} on null input
	 * or error. A window at (0, 300) over a decor at (0, 0) gives {0, 300}.
	 */
	public static int[] getWindowOffset(Activity activity, View windowView) {
		int[] offset = new int[]{0, 0};
		if (activity == null || activity.getWindow() == null || windowView == null) {
			return offset;
		}
		try {
			int[] decorLocation = new int[2];
			int[] windowLocation = new int[2];
			activity.getWindow().getDecorView().getLocationOnScreen(decorLocation);
			windowView.getLocationOnScreen(windowLocation);
			offset[0] = windowLocation[0] - decorLocation[0];
			offset[1] = windowLocation[1] - decorLocation[1];
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return offset;
	}

	/**
	 * Returns the input unchanged when the screen size is unknown, when it already matches the
	 * screen at offset zero, or on error. Otherwise it draws it at its offset on a new transparent
	 * screen-sized bitmap: a 1080x1600 window at (0, 800) on a 1080x2400 screen starts at y 800,
	 * leaving the area above empty.
	 */
	public static Bitmap composeWindowBitmap(Activity activity, View windowView, Bitmap windowBitmap) {
		try {
			int screenWidth = DensityUtils.getScreenWidth(activity, 0);
			int screenHeight = DensityUtils.getScreenHeight(activity, 0);
			if (screenWidth <= 0 || screenHeight <= 0) {
				return windowBitmap;
			}
			View decorView = activity.getWindow().getDecorView();
			int[] decorLocation = new int[2];
			int[] windowLocation = new int[2];
			decorView.getLocationOnScreen(decorLocation);
			windowView.getLocationOnScreen(windowLocation);
			int offsetX = windowLocation[0] - decorLocation[0];
			int offsetY = windowLocation[1] - decorLocation[1];
			if (offsetX == 0 && offsetY == 0 && windowBitmap.getWidth() == screenWidth && windowBitmap.getHeight() == screenHeight) {
				return windowBitmap;
			}
			Bitmap composed = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(composed);
			canvas.drawBitmap(windowBitmap, offsetX, offsetY, null);
			return composed;
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return windowBitmap;
	}

	// Finds an extra Android window view above the current activity (dialogs/popups/overlays).
	public static View getTopMostExtraWindowView(Activity activity) {
		if (activity == null || activity.getWindow() == null) {
			return null;
		}
		try {
			View activityDecorView = activity.getWindow().getDecorView();
			if (activityDecorView == null) {
				return null;
			}
			IBinder activityAppToken = activityDecorView.getApplicationWindowToken();
			int activityWidth = activityDecorView.getWidth();
			int activityHeight = activityDecorView.getHeight();
			// A decor view not yet laid out has no size to compare candidates against, so nothing
			// is chosen.
			if (activityWidth <= 0 || activityHeight <= 0) {
				return null;
			}

			// WindowManagerGlobal is a hidden platform class whose mViews list holds the root view
			// of each window added by this process; it is read by reflection, and any failure is
			// caught below and yields null.
			Object windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal")
					.getMethod("getInstance")
					.invoke(null);
			if (windowManagerGlobal == null) {
				return null;
			}

			Field mViewsField = windowManagerGlobal.getClass().getDeclaredField("mViews");
			mViewsField.setAccessible(true);
			Object mViewsValue = mViewsField.get(windowManagerGlobal);
			if (!(mViewsValue instanceof List)) {
				return null;
			}

			// Iterates a copy so windows added or removed during the loop do not disturb
			// iteration.
			List<?> windowViews = new ArrayList<>((List<?>) mViewsValue);
			View selected = null;
			// Every qualifying candidate overwrites selected, so the last one in list order is
			// returned.
			for (int i = 0; i < windowViews.size(); i++) {
				Object windowView = windowViews.get(i);
				if (!(windowView instanceof View)) {
					continue;
				}
				View candidate = (View) windowView;

				if (candidate == activityDecorView || !candidate.isShown() || candidate.getWidth() == 0 || candidate.getHeight() == 0) {
					continue;
				}

				if (activityWidth > 0 && activityHeight > 0) {
					// Only windows at least 90% of the activity's width and 60% of its height
					// count. For a 1080x2400 activity a candidate needs width of at least 972 and
					// height of at least 1440.
					boolean hugeWindow = candidate.getWidth() >= activityWidth * 0.9f && candidate.getHeight() >= activityHeight * 0.6f;
					if (!hugeWindow) {
						continue;
					}
				}

				// A window under a different application token is kept only when dialog-window
				// capture is on and its context unwraps to this activity.
				if (activityAppToken != null && candidate.getApplicationWindowToken() != activityAppToken) {
					if (!Boolean.TRUE.equals(Plotline.getInstance().getShouldCaptureDialogWindow())) {
						continue;
					}
					if (!isViewInActivity(candidate, activity)) {
						continue;
					}
				}

				// Windows holding the library's own views are skipped so its overlays do not end
				// up in the screenshot.
				if (containsPlotlineView(candidate, 0)) {
					continue;
				}

				selected = candidate;
			}
			if (selected != null) {
				DebugHelper.log("getTopMostExtraWindowView: selected " + selected.getClass().getName());
			}
			return selected;
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return null;
	}

	/**
	 * Unwraps ContextWrapper layers up to 20 times looking for the activity; a non-wrapper
	 * context, a null base, reaching the limit or an error gives false.
	 */
	public static boolean isViewInActivity(View view, Activity activity) {
		try {
			Context context = view.getContext();
			for (int i = 0; context != null && i < 20; i++) {
				if (context == activity) {
					return true;
				}
				if (!(context instanceof ContextWrapper)) {
					return false;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return false;
	}

	/**
	 * Reads the view's hidden ViewRootImpl and its mSurface field by reflection; returns null when
	 * the view has no root or any step fails, and the caller still checks isValid.
	 */
	public static Surface getViewSurface(View view) {
		try {
			Object viewRootImpl = View.class.getMethod("getViewRootImpl").invoke(view);
			if (viewRootImpl == null) {
				return null;
			}
			Field surfaceField = viewRootImpl.getClass().getDeclaredField("mSurface");
			surfaceField.setAccessible(true);
			Object surfaceValue = surfaceField.get(viewRootImpl);
			if (!(surfaceValue instanceof Surface)) {
				return null;
			}
			return (Surface) surfaceValue;
		} catch (Throwable t) {
			DebugHelper.logException(t);
		}
		return null;
	}

	/**
	 * Looks for the library's own views: at the top by two known ids anywhere in the tree, and at
	 * each level by class-name or resource-entry-name prefix. Recursion stops below depth 20.
	 */
	public static boolean containsPlotlineView(View view, int depth) {
		if (view == null || depth > 20) {
			return false;
		}
		try {
			// findViewById searches the whole subtree, so it only needs to run once at depth 0.
			if (depth == 0 && view.findViewById(R.id.plotlinefloatingbutton_capture_button) != null) {
				return true;
			}
			if (Boolean.TRUE.equals(Plotline.getInstance().getShouldCaptureDialogWindow()) && depth == 0 && view.findViewById(R.id.ll_dialog_layout) != null) {
				return true;
			}
			if (view.getClass().getName().startsWith("so.plotline")) {
				return true;
			}
			int viewId = view.getId();
			if (viewId != View.NO_ID) {
				try {
					String viewIdName = view.getResources().getResourceEntryName(view.getId());
					if (viewIdName.startsWith("plotline")) {
						return true;
					}
				} catch (Throwable t) {
					// Ids without a resource entry name are not checked further.
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					if (containsPlotlineView(viewGroup.getChildAt(i), depth + 1)) {
						return true;
					}
				}
			}
		} catch (Throwable t) {
			// A view that cannot be inspected counts as not containing a Plotline view.
		}
		return false;
	}

	/**
	 * Delegates directly; captureScreen calls this name.
	 */
	public static Bitmap alignWindowBitmap(Activity activity, View windowView, Bitmap windowBitmap) {
		return composeWindowBitmap(activity, windowView, windowBitmap);
	}

	/**
	 * Returns the system navigation bar height converted from pixels to dp and truncated: 126 px
	 * at density 3.0 gives 42. Returns 0 when the platform has no such resource.
	 */
	public static int getNavigationBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return (int)(resources.getDimensionPixelSize(resourceId) /
					resources.getDisplayMetrics().density);
		}
		return 0;
	}
}
