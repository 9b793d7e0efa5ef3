/*
 * Robolectric tests of the flow UI: journeys shown as modal dialogs once their conditions hold,
 * looping carousels, the shake animation, the web view's JavaScript bridge and chrome client, step
 * action effects, and whether a modal may open while a study is on screen. setUp starts a stub
 * configured with decisionTaskInterval 1, two journeys and one study triggered by "Survey", opens
 * a host activity, initialises user1 and records every event name the events listener receives.
 * tearDown stops all decision tasks before the server, and the tests find dialogs by polling
 * ShadowDialog for the latest one showing.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.awaitRow;
import static so.plotline.insights.TestSupport.find;
import static so.plotline.insights.TestSupport.idle;
import static so.plotline.insights.TestSupport.pause;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.CarouselConfig;
import so.plotline.insights.Models.FlowScreen;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    StubServer server;
    HostActivity activity;
    final List<String> events = new ArrayList<>();

    static JSONObject text(String t) throws Exception {
        return new JSONObject().put("type", "TEXT").put("text", t);
    }

    /**
     * The button's action is its own text; a null target is left out, since org.json's put with a
     * null value removes the key.
     */
    static JSONObject button(String t, String effect, String target) throws Exception {
        return new JSONObject().put("type", "BUTTON").put("text", t)
                .put("clickAction", new JSONObject().put("action", t).put("effect", effect).put("target", target));
    }

    static JSONObject container(JSONObject... children) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : children) list.put(c);
        return new JSONObject().put("type", "CONTAINER").put("children", list);
    }

    /**
     * Wraps the screens under modal.screens beside the journey's id and its conditions.
     */
    static JSONObject journey(String id, JSONArray conditions, JSONObject... screens) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : screens) list.put(s);
        return new JSONObject().put("id", id).put("conditions", conditions)
                .put("modal", new JSONObject().put("screens", list));
    }

    static JSONObject attr(String key, String value) throws Exception {
        return new JSONObject().put("type", "ATTRIBUTE").put("key", key).put("operator", "EQUALS").put("value", value);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // The pro journey needs plan pro and at least one Upgrade event and has two screens, the
        // first moving on with NEXT and the second closing with DISMISS. The fr journey needs both
        // plan pro and country FR.
        JSONArray journeys = new JSONArray()
                // An attribute and an event count (events go in as properties).
                .put(journey("pro", new JSONArray().put(attr("plan", "pro")).put(new JSONObject().put("type", "PROPERTY")
                                .put("key", "Upgrade").put("operator", "GREATER_THAN").put("value", 0)),
                        container(text("Welcome to Pro"), button("Next", "NEXT", null)),
                        container(text("Pro tips"), button("Got it", "DISMISS", null))))
                // One failing condition of two keeps this one away.
                .put(journey("fr", new JSONArray().put(attr("plan", "pro")).put(attr("country", "FR")),
                        container(text("Bonjour"))));
        // A study with one RATING question, triggered by the event Survey.
        JSONObject study = new JSONObject().put("studyId", "s").put("triggers", new JSONArray().put("Survey"))
                .put("questions", new JSONArray().put(new JSONObject().put("id", "q").put("type", "RATING")));
        // Decision tasks run every 1, so journeys are checked again shortly after each identify or
        // track.
        server = TestSupport.startServer("\"decisionTaskInterval\":1,\"journeys\":" + journeys + ",\"studies\":[" + study + "]");
        activity = TestSupport.hostActivity();
        TestSupport.init(activity, "user1", server);
        Plotline.setPlotlineEventsListener((name, props) -> events.add(name));
    }

    @After
    public void tearDown() {
        DecisionTask.stopAll();
        server.stop();
    }

    /** The modal on screen, or null if none comes up within the time given. */
    static Dialog shownDialog(long ms) {
        for (long t = 0; t < ms; t += 50) {
            pause(50);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) return d;
        }
        return null;
    }

    @Test
    public void journeyShowsItsModalWhenTheUserMeetsItsCondition() throws Exception {
        // Nothing shows before the condition holds.
        assertNull(shownDialog(1500));
        // Country US fails the fr journey's second condition, while plan pro and the Upgrade event
        // satisfy both conditions of pro.
        Plotline.identify(new JSONObject().put("plan", "pro").put("country", "US"));
        Plotline.track("Upgrade");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog modal = ShadowDialog.getLatestDialog();
        View root = modal.getWindow().getDecorView();
        assertNotNull(find(root, "Welcome to Pro"));
        // Next swaps screens inside the same dialog, so the first screen's text disappears and the
        // second's appears.
        find(root, "Next").performClick();
        idle();
        assertNull(find(root, "Welcome to Pro"));
        assertNotNull(find(root, "Pro tips"));
        find(root, "Got it").performClick();
        idle();
        assertFalse(modal.isShowing());
        assertTrue(events.contains("Plotline Modal Shown"));
        assertTrue(events.contains("Plotline Modal Dismissed"));
        // Neither the shown journey nor the one with a failing condition comes up afterwards.
        assertNull(shownDialog(2500));
    }

    @Test
    public void carouselPagesWithLoopingClones() throws Exception {
        JSONArray pages = new JSONArray().put(text("One")).put(text("Two")).put(text("Three"));
        FlowScreen screen = FlowScreen.fromJson(new JSONObject().put("type", "CAROUSEL").put("screens", pages)
                .put("carouselConfig", new JSONObject().put("loop", true)));
        // Loop on three pages gives five items: a clone of Three at index 0, the real pages at 1
        // to 3 and a clone of One at 4, starting on item 1.
        CarouselView carousel = (CarouselView) FlowViewBuilder.buildView(activity, screen, null, null, false, false);
        activity.setContentView(carousel);
        idle();
        ViewPager2 pager = carousel.viewPager;
        assertEquals(5, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        // The leading clone shows the last page and the trailing clone the first.
        assertNotNull(find(carousel.views.get(0), "Three"));
        assertNotNull(find(carousel.views.get(4), "One"));
        // Clones map back to the pages they copy: 0 to page 2, 4 to page 0, and 2 is page 1.
        assertEquals(2, carousel.toRealIndex(0));
        assertEquals(0, carousel.toRealIndex(4));
        assertEquals(1, carousel.toRealIndex(2));
        // Paging past the last real page lands on the trailing clone, then jumps back to page one.
        pager.setCurrentItem(4, true);
        // Paging onto the trailing clone jumps back to item 1, the real One, once the scroll
        // settles within the 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void cardCarouselWithoutCardsAutoScrollsWithoutCrashing() {
        // A carousel with no cards but auto scroll on; the test passes if two auto-scroll delays
        // run by without an exception.
        CarouselConfig config = new CarouselConfig();
        config.autoScroll = true;
        activity.setContentView(new CarouselView(activity, new ArrayList<>(), null, null, config, 100, 300, 0, null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.autoScrollDelay * 2));
    }

    @Test
    public void shakeStopsWhenItsViewLeavesTheScreen() {
        // Paused, the choreographer produces frames only as the clock moves, which frames()
        // drives.
        ShadowChoreographer.setPaused(true); // a frame each time the clock moves on
        View view = new View(activity);
        activity.setContentView(view);
        PlotlineUtils.animateShake(view);
        frames(200);
        // While the view is on screen, the shake is still running and has not settled on -20.
        assertNotEquals(-20f, view.getTranslationY(), 0);
        activity.setContentView(new View(activity));
        // After the view is detached, 5 is set by hand; it must still read 5 after 200 ms, so the
        // animation no longer writes to it.
        view.setTranslationY(5f);
        frames(200);
        assertEquals(5f, view.getTranslationY(), 0);
    }

    /**
     * Moves the clock in 10 ms steps so each can yield a frame; 200 ms gives 20 steps.
     */
    static void frames(long ms) {
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void webViewActionReachesTheActionCallback() throws Exception {
        FlowScreen screen = FlowScreen.fromJson(new JSONObject().put("type", "WEBVIEW")
                .put("content", "<html><body><button onclick=\"Plotline.onClick('buy','TRACK_EVENT','x','ANDROID',true,false)\">Buy</button></body></html>"));
        List<String> got = new ArrayList<>();
        // The action callback joins the values it receives so a single string comparison checks
        // them all.
        PlotlineWebView web = (PlotlineWebView) FlowViewBuilder.buildView(activity, screen, null,
                (stepId, action, effect, target, platform, requireDismiss, isDismissed) ->
                        got.add(action + "|" + effect + "|" + target + "|" + platform + "|" + requireDismiss),
                false, false);
        // Robolectric runs no JavaScript: the page's call goes straight to the bridge it was given.
        PlotlineWebView.PlotlineJsBridge bridge = (PlotlineWebView.PlotlineJsBridge) shadowOf(web).getJavascriptInterface("Plotline");
        bridge.onClick("buy", "TRACK_EVENT", "{\"eventName\":\"Bought\"}", "ANDROID", true, false);
        assertEquals(1, got.size());
        assertEquals("buy|TRACK_EVENT|{\"eventName\":\"Bought\"}|ANDROID|true", got.get(0));
    }

    @Test
    public void fullScreenVideoLeavesTheActivityOrientationAsItWas() throws Exception {
        PlotlineWebView web = (PlotlineWebView) FlowViewBuilder.buildView(activity,
                FlowScreen.fromJson(new JSONObject().put("type", "WEBVIEW").put("content", "<video></video>")), null, null, false, false);
        // Portrait is requested before the video goes full screen and must still be set after it
        // leaves.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        web.chromeClient.onShowCustomView(new View(activity), () -> { });
        web.chromeClient.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void stepActionEffects() throws Exception {
        // Collects every URL given to the redirect URL listener and every map given to the
        // redirect listener.
        List<String> urls = new ArrayList<>();
        List<HashMap<String, String>> callbacks = new ArrayList<>();
        Plotline.setPlotlineRedirectListener(callbacks::add);
        // NEXT and DISMISS are returned as they are, for the caller to move on or close.
        assertEquals("NEXT", FlowViewBuilder.runAction(activity, "NEXT", null, "ANDROID", false));
        assertEquals("DISMISS", FlowViewBuilder.runAction(activity, "DISMISS", null, "ANDROID", false));
        // Without a URL listener a redirect opens the URL.
        assertNull(FlowViewBuilder.runAction(activity, "REDIRECT", "https://example.com/a", "ANDROID", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        // With a URL listener set, the URL goes to the listener, no activity starts, and passing
        // true yields DISMISS.
        assertEquals("DISMISS", FlowViewBuilder.runAction(activity, "REDIRECT", "app://b", "ANDROID", true));
        assertEquals(1, urls.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Redirects for another platform are skipped.
        FlowViewBuilder.runAction(activity, "REDIRECT", "app://c", "IOS", false);
        assertEquals(1, urls.size());
        // The JSON target reaches the listener as a map of strings, so 7 arrives as "7".
        FlowViewBuilder.runAction(activity, "CALLBACK", "{\"screen\":\"home\",\"id\":7}", "ANDROID", false);
        assertEquals("home", callbacks.get(0).get("screen"));
        assertEquals("7", callbacks.get(0).get("id"));
        FlowViewBuilder.runAction(activity, "TRACK_EVENT", "{\"eventName\":\"Promo Clicked\"}", "ANDROID", false);
        // A TRACK_EVENT stores the named event; a target that is not JSON yields null.
        awaitRow(() -> Plotline.getInstance().getDb().getEventDao().getEvent("Promo Clicked"));
        assertNull(FlowViewBuilder.runAction(activity, "TRACK_EVENT", "not json", "ANDROID", false));
    }

    @Test
    public void modalIsVisibleAndNoModalOpensWhileSomethingIsShown() throws Exception {
        // The Survey event opens the study, after which the SDK reports something of its own as
        // visible.
        Plotline.track("Survey");
        await(Plotline::isPlotlineVisible);
        Plotline.identify(new JSONObject().put("plan", "pro"));
        Plotline.track("Upgrade");
        // The pro journey now qualifies, yet for 2 s no modal opens over the study.
        pause(2000);
        assertFalse("no modal over the study", events.contains("Plotline Modal Shown"));
        // Once the study is gone, the waiting journey shows its modal, and visibility stays true
        // until that dialog is dismissed.
        ActivityCallback.dismissStudy();
        await(() -> events.contains("Plotline Modal Shown"));
        assertTrue(Plotline.isPlotlineVisible());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(Plotline.isPlotlineVisible());
    }
}
