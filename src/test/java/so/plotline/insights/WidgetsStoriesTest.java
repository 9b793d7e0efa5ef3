/*
 * Robolectric tests of widgets placed by client element id, and of stories. The config fragments
 * below are joined into the stub server's config, and start() initializes the SDK against it and
 * waits for widget data. Tests add PlotlineWidget views to the activity's content view and read
 * their text with texts(). They check which widgets show for which id, attribute conditions, a
 * realtime update after identify, card carousels and clearing. A story test reads each story's
 * stored highest slide through StoryViewDataTask. tearDown stops any server and nulls the SDK
 * instance.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.inBackground;
import static so.plotline.insights.TestSupport.pause;
import static so.plotline.insights.TestSupport.texts;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Database.StoryViewDataTask;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.Models.Story;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsStoriesTest {
    /**
     * The trailing comma lets this condition be spliced in before a widget's "step" key; it is
     * used on w2 here, and on w1 and w5 in identifyRealtime.
     */
    static final String PRO = "\"conditions\":[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"value\":\"pro\"}],";
    static final String REALTIME = "\"realtimeAttributes\":[\"plan\"],";
    /**
     * Six widgets share four client element ids: home_top has two, pro_only one, cards two in card
     * mode, and stories one with a two-slide story. The widget data listener reports a size of 4.
     */
    static final String WIDGETS = "\"widgets\":["
            + "{\"widgetId\":\"w1\",\"clientElementId\":\"home_top\",\"cardHeight\":80,"
            + "\"step\":{\"id\":\"s1\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Hello widget\"}}},"
            + "{\"widgetId\":\"w4\",\"clientElementId\":\"home_top\","
            + "\"step\":{\"id\":\"s4\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Hello two\"}}},"
            + "{\"widgetId\":\"w2\",\"clientElementId\":\"pro_only\"," + PRO
            + "\"step\":{\"id\":\"s2\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Pro offer\"}}},"
            + "{\"widgetId\":\"c1\",\"clientElementId\":\"cards\",\"cardMode\":true,\"cardHeight\":120,"
            + "\"step\":{\"id\":\"c1\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Card one\"}}},"
            + "{\"widgetId\":\"c2\",\"clientElementId\":\"cards\",\"cardMode\":true,"
            + "\"step\":{\"id\":\"c2\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Card two\"}}},"
            + "{\"widgetId\":\"w3\",\"clientElementId\":\"stories\",\"step\":{\"id\":\"s3\",\"type\":\"WIDGET\"},"
            + "\"stories\":[{\"id\":\"st1\",\"title\":\"Story one\",\"slides\":["
            + "{\"id\":\"sl1\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Slide one\"}},"
            + "{\"id\":\"sl2\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Slide two\"}}]}]}]";

    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    HostActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        activity = TestSupport.hostActivity();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // The instance is nulled after each test as well, so no SDK state carries into the next
        // one.
        Plotline.instance = null;
    }

    /**
     * start() waits until widget data is present, so widgets placed afterwards have content to
     * show.
     */
    void start(String extraConfig) throws Exception {
        server = TestSupport.startServer(extraConfig);
        TestSupport.init(app, "u1", server);
        await(() -> !Plotline.getInstance().getWidgetsData().isEmpty());
    }

    /**
     * Adding the widget to the content view attaches it to the activity's window.
     */
    PlotlineWidget place(PlotlineWidget widget) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        return widget;
    }

    @Test
    public void widgetShowsForItsIdOnlyAndClearEmptiesIt() throws Exception {
        List<String> told = new ArrayList<>();
        // The listener is set before start(), so it hears the first delivery, "[4]", and later the
        // "0" sent on clearing.
        Plotline.getInstance().setWidgetsDataListener(data -> told.add(data.size() + ""));
        start(WIDGETS);
        assertEquals("[4]", told.toString());
        // As an app's layout gives it: app:clientElementId="home_top".
        PlotlineWidget widget = place(new PlotlineWidget(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.clientElementId, "home_top").build()));
        // No widget has the id "elsewhere", so after a pause this widget is expected to stay
        // empty.
        PlotlineWidget other = place(new PlotlineWidget(activity, "elsewhere"));
        await(() -> texts(widget).contains("Hello widget"));
        pause(300);
        assertEquals("[]", texts(other).toString());
        // Two widgets of one id that ask for cards show as the two cards of a carousel.
        PlotlineWidget cards = place(new PlotlineWidget(activity, "cards"));
        // The test waits until the only child is a CarouselView.
        await(() -> cards.getChildCount() == 1 && cards.getChildAt(0) instanceof CarouselView);
        CarouselView carousel = (CarouselView) cards.getChildAt(0);
        assertTrue(carousel.cardMode);
        List<String> cardTexts = new ArrayList<>();
        for (View card : carousel.cardViews) cardTexts.addAll(texts(card));
        assertEquals("[Card one, Card two]", cardTexts.toString());

        // Clearing is expected to empty the widget on screen, tell the listener 0 and leave the
        // widget table with no rows.
        Plotline.clearWidgetData(app);
        await(() -> texts(widget).isEmpty());
        assertEquals("[4, 0]", told.toString());
        assertEquals(0, (int) inBackground(() -> Plotline.getInstance().getDb().getWidgetDao().getAll().size()));
    }

    @Test
    public void widgetPlacedBeforeInitShowsOnceTheConfigArrives() throws Exception {
        // Placed before init, the widget stays empty until start() brings the config.
        PlotlineWidget widget = place(new PlotlineWidget(activity, "home_top"));
        pause(300);
        assertEquals("[]", texts(widget).toString());
        start(WIDGETS);
        await(() -> texts(widget).contains("Hello widget"));
        // The preloaded height of 80 is w1's cardHeight, stored as a Double under its client
        // element id.
        assertEquals(Double.valueOf(80), Plotline.getInstance().getPreloadedHeights().get("home_top"));
    }

    @Test
    public void widgetFollowsTheAttributeItsConditionsName() throws Exception {
        start(WIDGETS);
        // w2's condition requires plan = pro, so the widget stays empty until identify sets that
        // value.
        PlotlineWidget widget = place(new PlotlineWidget(activity, "pro_only"));
        pause(300);
        assertEquals("[]", texts(widget).toString());
        Plotline.identify(new JSONObject().put("plan", "pro"));
        await(() -> texts(widget).contains("Pro offer"));
    }

    /** Identifies the realtime attribute once the server's file gives w1 a condition on it and new text. */
    PlotlineWidget identifyRealtime() throws Exception {
        // Before the update, home_top shows its two texts, "Hello widget" and "Hello two".
        start(REALTIME + WIDGETS);
        PlotlineWidget widget = place(new PlotlineWidget(activity, "home_top"));
        await(() -> texts(widget).size() == 2);
        // The update also brings a widget that the stored group lacks.
        TestSupport.writeConfig(server.configJson, REALTIME + WIDGETS.replace("80,", "80," + PRO).replace("widget\"", "pro\"")
                .replace("widgets\":[", "widgets\":[{\"widgetId\":\"w5\",\"clientElementId\":\"home_top\"," + PRO
                        + "\"step\":{\"id\":\"s5\",\"type\":\"WIDGET\",\"screen\":{\"type\":\"TEXT\",\"text\":\"Hello five\"}}},"));
        // The file is changed before identify, so the realtime update reads the new config.
        Plotline.identify(new JSONObject().put("plan", "pro"));
        return widget;
    }

    @Test
    public void realtimeUpdateReachesTheWidgetOnScreen() throws Exception {
        PlotlineWidget widget = identifyRealtime();
        // w5 comes first in the file but is expected to show last.
        await(() -> texts(widget).toString().equals("[Hello pro, Hello two, Hello five]"));
    }

    @Test
    public void showStoryAfterARealtimeUpdateFindsEveryStoredStory() throws Exception {
        PlotlineWidget widget = identifyRealtime();
        await(() -> texts(widget).contains("Hello pro"));
        // The story st1 must still be found after the realtime update has replaced the stored
        // widgets.
        Plotline.showStory(activity, "st1", "sl1");
        await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void storyRowKeepsTheHighestSlideShown() throws Exception {
        start(WIDGETS);
        Plotline.showStory(activity, "st1", "sl1");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View frame = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("[Slide one]", texts(frame).toString());
        // The stored count is the zero-based index of the highest slide shown, so it is 0 on the
        // first slide and 1 after the second.
        assertEquals(Integer.valueOf(0), viewCounts().get("st1"));
        // The stories row dims a story only once its last slide was shown.
        PlotlineWidget row = place(new PlotlineWidget(activity, "stories"));
        pause(300);
        // The story is still at full alpha because its last slide has not been shown yet.
        assertEquals(1f, TestSupport.find(row, "Story one").getAlpha(), 0);
        // Tapping the frame moves on to the next slide.
        frame.performClick();
        assertEquals("[Slide two]", texts(frame).toString());
        assertEquals(Integer.valueOf(1), viewCounts().get("st1"));
        // Tapping the last slide closes the story; opening it again keeps the highest slide.
        frame.performClick();
        assertFalse(dialog.isShowing());
        Plotline.showStory(activity, "st1", "sl1");
        // The test waits for a dialog different from the closed one before reading the count
        // again.
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        // The stored value stays at 1 even though slide 0 was shown again.
        assertEquals(Integer.valueOf(1), viewCounts().get("st1"));
        PlotlineWidget seen = place(new PlotlineWidget(activity, "stories"));
        // Once the last slide has been shown, a newly placed stories row draws the story at alpha
        // 0.5.
        await(() -> TestSupport.find(seen, "Story one") != null && TestSupport.find(seen, "Story one").getAlpha() == 0.5f);

        Dialog latest = ShadowDialog.getLatestDialog();
        // An unknown story opens no dialog and leaves no row behind.
        Plotline.showStory(activity, "unknown", "sl1");
        pause(300);
        assertSame(latest, ShadowDialog.getLatestDialog());
        assertFalse(viewCounts().containsKey("unknown"));
    }

    Map<String, Integer> viewCounts() throws Exception {
        // A known and an unknown story are asked for together, so the result shows which ids have
        // rows.
        Story known = new Story(new JSONObject().put("id", "st1"));
        Story unknown = new Story(new JSONObject().put("id", "unknown"));
        // A one-slot array holds the result, because the lambda cannot assign to a local variable.
        final Map<String, Integer>[] result = new Map[1];
        new StoryViewDataTask(Arrays.asList(known, unknown), data -> result[0] = data).execute();
        // The task delivers its result asynchronously, so the test polls until the callback has
        // run.
        await(() -> result[0] != null);
        return result[0];
    }
}
