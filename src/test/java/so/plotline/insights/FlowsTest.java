/*
 * Robolectric tests of in-app flow steps rendered over a real activity. setUp serves five flows
 * from the stub, builds a column with a tagged 200x60 promo button and a view pushed far down by a
 * 5000-px spacer, marks the window visible and inits as "user1". Tests call trackPage, then
 * searchTick advances the main looper past the 200 ms search interval so the element search runs.
 * They then look in the decor view for tooltips or coachmarks and read InsightsHelper, FlowStore
 * and FlowRenderer state. The static helper and pending view are reset per test because they
 * outlive a single test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.TestSupport.find;
import static so.plotline.insights.TestSupport.idle;
import static so.plotline.insights.TestSupport.pause;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.BadgeView.Badge;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DensityUtils;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Models.FlowStep;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    StubServer server;
    HostActivity activity;
    Button promo;

    /**
     * Builds a step whose screen is a container with one text child (the first given text, or
     * empty) and a Next button whose click effect is NEXT.
     */
    static JSONObject step(String id, String type, String element, String... texts) throws Exception {
        JSONArray children = new JSONArray().put(new JSONObject().put("type", "TEXT").put("text", texts.length > 0 ? texts[0] : ""));
        children.put(new JSONObject().put("type", "BUTTON").put("text", "Next").put("clickAction", new JSONObject().put("effect", "NEXT")));
        return new JSONObject().put("id", id).put("type", type).put("clientElementId", element)
                .put("screen", new JSONObject().put("type", "CONTAINER").put("children", children));
    }

    static JSONObject flow(String id, String page, JSONObject... steps) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : steps) list.put(s);
        return new JSONObject().put("id", id).put("triggerPage", page).put("steps", list);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Both are static, so a step or pending badge from an earlier test would otherwise leak
        // into this one.
        InsightsHelper.instance = null;
        FlowRenderer.pendingView = null;
        // f1: a home tooltip on promo, then a badge with no screen. f2 anchors to the offscreen
        // view. f3 uses a compose element id. f4 is a coachmark. f5 is started by the "Broken"
        // event and has a POPUP whose screen type is UNKNOWN.
        JSONArray flows = new JSONArray()
                .put(flow("f1", "home", step("s1", "TOOLTIP", "promo", "Try the promo").put("targetPages", new JSONArray().put("home")),
                        new JSONObject().put("id", "s2").put("type", "BADGE").put("clientElementId", "promo")))
                .put(flow("f2", "hidden", step("h1", "TOOLTIP", "offscreen", "Never")))
                .put(flow("f3", "compose", step("c1", "TOOLTIP", "compose_promo", "Compose tip")))
                .put(flow("f4", "coach", step("k1", "COACHMARK", "promo", "Coach")))
                .put(new JSONObject().put("id", "f5").put("triggerEvent", "Broken").put("steps", new JSONArray()
                        .put(new JSONObject().put("id", "b1").put("type", "POPUP").put("screen", new JSONObject().put("type", "UNKNOWN")))));
        server = TestSupport.startServer("\"searchIntervalMillis\":200,\"flows\":" + flows);

        activity = TestSupport.hostActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        promo = new Button(activity);
        promo.setText("Promo");
        promo.setTag("promo");
        root.addView(promo, new LinearLayout.LayoutParams(200, 60));
        View spacer = new View(activity);
        // The 5000-px spacer pushes the "offscreen" view far below the visible window.
        root.addView(spacer, new LinearLayout.LayoutParams(10, 5000));
        View offscreen = new View(activity);
        offscreen.setTag("offscreen");
        root.addView(offscreen, new LinearLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        showWindow(activity);

        TestSupport.init(activity, "user1", server);
    }

    @After
    public void tearDown() {
        // Stops the repeating element search so its looper callbacks do not outlive the test.
        if (Plotline.getInstance().getElementSearchTask() != null) Plotline.getInstance().getElementSearchTask().stopSearch();
        server.stop();
    }

    // Robolectric's ViewRootImpl on SDK 35 starts with the app window hidden (mAppVisible false), so
    // no view is "visible to user"; the window manager would tell it otherwise on a device.
    static void showWindow(HostActivity activity) throws Exception {
        // Both methods are hidden from the public SDK, so they are found by reflection; idle then
        // runs the work this posts.
        Object root = View.class.getMethod("getViewRootImpl").invoke(activity.getWindow().getDecorView());
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        idle();
    }

    static void searchTick() {
        // Advancing the clock by 250 ms covers one 200 ms search interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        idle();
    }

    TooltipView tooltip() {
        return find(activity.getWindow().getDecorView(), TooltipView.class);
    }

    /**
     * DOWN then UP at (10, 10) falls inside the 200x60 button, which is a tap.
     */
    void tapPromo() {
        long now = SystemClock.uptimeMillis();
        promo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        promo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    @Test
    public void tooltipShowsBesideAnchorThenBadgeThenEnds() {
        Plotline.trackPage("home", activity);
        searchTick();

        TooltipView tooltip = tooltip();
        assertNotNull("tooltip on screen", tooltip);
        assertEquals("s1", InsightsHelper.getCurrentStepId());
        assertEquals("f1", Plotline.getInstance().getFlowStore().flowId);
        assertTrue(Plotline.isPlotlineVisible());
        RectF anchor = DensityUtils.getViewRect(promo);
        View content = tooltip.content;
        assertNotNull(find(content, "Try the promo"));
        // A top at or below the anchor's bottom places the tooltip under the button, and
        // horizontal overlap keeps it beside it.
        assertTrue("below the anchor", content.getTop() >= anchor.bottom);
        assertTrue("beside the anchor", content.getLeft() < anchor.right && content.getRight() > anchor.left);

        find(content, "Next").performClick();
        idle();
        assertNull("tooltip gone", tooltip());
        assertEquals("s2", InsightsHelper.getCurrentStepId());
        // The badge is not drawn at once; it waits in pendingView with promo as its anchor.
        assertTrue(FlowRenderer.pendingView instanceof Badge);
        assertEquals(promo, ((Badge) FlowRenderer.pendingView).anchor);

        tapPromo();
        // Tapping the anchor acts on the badge, the last step, so the flow ends and all step state
        // clears.
        assertNull(InsightsHelper.getInstance().currentStep);
        assertNull(Plotline.getInstance().getFlowStore().flowId);
        assertNull(FlowRenderer.pendingView);
        assertFalse(Plotline.isPlotlineVisible());
        // A finished flow does not start again on its page.
        searchTick();
        assertNull(InsightsHelper.getInstance().currentStep);
    }

    @Test
    public void backPressEndsFlowAndPassesThroughToTheApp() {
        Plotline.trackPage("home", activity);
        searchTick();
        assertNotNull(tooltip());
        // Back dismisses the flow but is not consumed, so the activity still finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(tooltip());
        assertNull(Plotline.getInstance().getFlowStore().flowId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageOutsideTargetPagesDismissesStep() {
        Plotline.trackPage("home", activity);
        searchTick();
        assertNotNull(tooltip());
        // "settings" is not in s1's targetPages, so the shown step is dismissed.
        Plotline.trackPage("settings", activity);
        idle();
        assertNull(tooltip());
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void anchorNotOnScreenShowsNothing() {
        // The anchor is never visible, so after two searches nothing is shown and the flow is
        // never started.
        Plotline.trackPage("hidden", activity);
        searchTick();
        searchTick();
        assertNull(tooltip());
        assertNull(Plotline.getInstance().getFlowStore().flowId);
    }

    @Test
    public void anchorOutsideMarginIsFiltered() throws Exception {
        // A margin of 100 in its first entry rules out the promo anchor, so render reports m1 to
        // the callback and draws nothing; the all-zero margin below renders.
        FlowStep step = new FlowStep(step("m1", "TOOLTIP", "promo", "Margin")
                .put("margin", new JSONArray().put(100).put(0).put(0).put(0)), "f9");
        List<String> filtered = new ArrayList<>();
        FlowRenderer.render(activity, step, filtered::add);
        idle();
        assertEquals("m1", filtered.get(0));
        assertNull(tooltip());

        FlowStep inside = new FlowStep(step("m2", "TOOLTIP", "promo", "Margin").put("margin", new JSONArray().put(0).put(0).put(0).put(0)), "f9");
        FlowRenderer.render(activity, inside, filtered::add);
        idle();
        // The list still holds only m1, so m2 passed the margin check.
        assertEquals(1, filtered.size());
        assertNotNull(tooltip());
    }

    @Test
    public void disabledStepTypeAndDisabledSdkShowNothing() {
        // A disabled step type hides the tooltip until all types are enabled again, and the next
        // tick shows it.
        Plotline.setDisabledStepTypes(new String[]{"TOOLTIP"});
        Plotline.trackPage("home", activity);
        searchTick();
        assertNull(tooltip());
        Plotline.enableAllCampaignTypes();
        searchTick();
        assertNotNull(tooltip());

        // Disabling the SDK removes the shown tooltip and stops the search; a page tracked while
        // disabled shows nothing, and after re-enabling a fresh trackPage is needed.
        Plotline.setShouldDisablePlotline(true);
        idle();
        assertNull(tooltip());
        assertFalse(Plotline.getInstance().getElementSearchTask().running);
        Plotline.trackPage("home", activity);
        searchTick();
        assertNull(tooltip());

        Plotline.setShouldDisablePlotline(false);
        Plotline.trackPage("home", activity);
        searchTick();
        assertNotNull(tooltip());
    }

    @Test
    public void composeCoordinateUsedOnlyWhenOlderThan500Ms() {
        Plotline.trackPage("compose", activity);
        // A compose coordinate only counts once it is older than 500 ms, so the first tick shows
        // nothing; after a 600 ms pause it is used.
        Plotline.addComposeCoordinates("compose_promo", new RectF(20, 100, 120, 140));
        searchTick();
        assertNull("fresh coordinate not used", tooltip());

        pause(600);
        searchTick();
        TooltipView tooltip = tooltip();
        assertNotNull("old coordinate used", tooltip);
        assertEquals("c1", InsightsHelper.getCurrentStepId());
        // The rect's bottom is 140, so the tooltip sits below the compose anchor.
        assertTrue(tooltip.content.getTop() >= 140);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void coachmarkCircleIsHalfTheAnchorWidthAtDensity2() {
        Plotline.trackPage("coach", activity);
        searchTick();
        // At xhdpi (density 2) the 200-px-wide promo gives a radius of 100.
        assertEquals(100, find(activity.getWindow().getDecorView(), CoachmarkView.class).builder.radius);
    }

    @Test
    public void stepShownAndActionAreEventsWithTypeWhileSettingIsOn() {
        List<String> events = new ArrayList<>();
        // Each event is recorded as its name, then the step id, then the step type when present.
        Plotline.setPlotlineEventsListener((name, props) -> events.add(name + " " + props.optString("stepId") + props.optString("stepType")));
        Plotline.trackPage("home", activity);
        searchTick();
        find(tooltip().content, "Next").performClick();
        idle();
        // Turned off after s2 is already shown, so only s2's action event lacks the type: "s2"
        // rather than "s2BADGE".
        Plotline.getInstance().setShouldSendStepTypeInEvents(false);
        tapPromo();
        assertEquals("[Plotline Flow Step Shown s1TOOLTIP, Plotline Flow Step Action s1TOOLTIP, Plotline Flow Step Shown s2BADGE, Plotline Flow Step Action s2]", events.toString());
    }

    @Test
    public void flowThatRendersNothingEndsAndLetsLaterFlowsShow() {
        // f5 is started by this event, but its UNKNOWN screen renders nothing; the flow must end
        // so the home tooltip can still show afterwards.
        Plotline.track("Broken");
        TestSupport.awaitRow(() -> Plotline.getInstance().getDb().getEventDao().getEvent("Broken"));
        pause(200);
        Plotline.trackPage("home", activity);
        searchTick();
        assertNotNull(tooltip());
    }
}
