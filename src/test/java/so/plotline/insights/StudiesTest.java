/*
 * Robolectric tests of studies shown as bottom-sheet dialogs. setUp writes a config with three
 * studies, each triggered by one event. "Checkout" gives two native questions, "Feedback" gives a
 * web view screen then a rating, and "Celebrate" gives a Lottie animation served by the stub
 * server itself. setUp then starts the SDK on a host activity and collects emitted event names and
 * redirect maps through the public listeners. Tests drive a sheet by finding views by their text
 * and clicking them, running the main looper after each tap. They then check visibility, event
 * counts, responses posted to the server and database rows. One test builds a StudyBottomSheet
 * directly from StudyTemplates to check the per-option action rules without any trigger.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Models.StudyTemplates;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StudiesTest {
    StubServer server;
    HostActivity activity;
    /**
     * Names passed to the SDK events listener, in arrival order; count() tallies them.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Maps handed to the redirect listener, filled by CALLBACK rules.
     */
    final List<Map<String, String>> redirects = new ArrayList<>();

    /**
     * Each option becomes an object of the form {"text": option}, and a null actions argument
     * becomes an empty array, so every question carries an actions key.
     */
    static JSONObject question(String id, String type, String title, JSONArray actions, String... options) throws Exception {
        JSONArray opts = new JSONArray();
        for (String o : options) opts.put(new JSONObject().put("text", o));
        return new JSONObject().put("id", id).put("type", type).put("question", title)
                .put("options", opts).put("actions", actions == null ? new JSONArray() : actions);
    }

    /**
     * The target is left out when null, as for an END rule, which needs none.
     */
    static JSONObject rule(String action, String effect, String platform, String target) throws Exception {
        JSONObject r = new JSONObject().put("action", action).put("effect", effect).put("platform", platform);
        return target == null ? r : r.put("target", target);
    }

    // A study of a screen question, then "Rate us".
    static JSONObject screenStudy(String id, String trigger, JSONObject screen) throws Exception {
        // The first question reuses the study id as its own id and takes its type from the screen,
        // with the screen attached as flowScreen; for example, "web" yields a WEBVIEW question
        // "web" followed by a RATING question "r".
        return new JSONObject().put("studyId", id).put("triggers", new JSONArray().put(trigger)).put("questions", new JSONArray()
                .put(question(id, screen.getString("type"), "", null).put("flowScreen", screen)).put(question("r", "RATING", "Rate us", null)));
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // showThankYouScreen is false, so the sheet is expected to close as soon as the last
        // question is answered.
        JSONObject study = new JSONObject().put("studyId", "st1").put("triggers", new JSONArray().put("Checkout"))
                .put("properties", new JSONObject().put("studyName", "Checkout survey"))
                .put("showThankYouScreen", false)
                .put("questions", new JSONArray()
                        .put(question("q1", "SINGLE_CHOICE", "Did you find it?", null, "Yes", "No"))
                        .put(question("q2", "RATING", "Rate us", null)));
        // The server starts with the default config because the Lottie URL needs
        // server.endpoint(), which exists only once the server is running; the real config is
        // written after that.
        server = TestSupport.startServer("");
        // This is a minimal animation document with no layers, just enough for a composition to
        // load from.
        byte[] anim = "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":50,\"h\":50,\"layers\":[]}".getBytes();
        // The handler answers 200 with the length given up front, writes the bytes and closes the
        // exchange.
        server.server.createContext("/anim.json", ex -> {
            ex.sendResponseHeaders(200, anim.length);
            ex.getResponseBody().write(anim);
            ex.close();
        });
        JSONObject web = screenStudy("web", "Feedback", new JSONObject().put("type", "WEBVIEW").put("preload", true)
                .put("content", "<html><body>Tell us</body></html>"));
        JSONObject lottie = screenStudy("anim", "Celebrate", new JSONObject().put("type", "LOTTIE").put("url", server.endpoint() + "/anim.json"));
        // The config file is rewritten only now that the Lottie study holds this running server's
        // URL.
        TestSupport.writeConfig(server.configJson, "\"events\":[\"Checkout\"],\"studies\":[" + study + "," + web + "," + lottie + "]");
        activity = TestSupport.hostActivity();
        // TestSupport.init returns only once the SDK reports that it is initialized.
        TestSupport.init(activity, "user1", server);
        Plotline.setPlotlineEventsListener((name, props) -> events.add(name));
        Plotline.setPlotlineRedirectListener(map -> redirects.add(map));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The assertion fails the test when no view shows the text. idle() runs the work the click
     * posted to the main looper, so the next check sees the updated sheet.
     */
    static void tap(Dialog sheet, String text) {
        TextView t = find(sheet.getWindow().getDecorView(), text);
        assertNotNull("no view with text " + text, t);
        // Options are rows holding their label; a row takes the click.
        View target = t.hasOnClickListeners() ? t : (View) t.getParent();
        target.performClick();
        idle();
    }

    /**
     * The looper is idled first, so events still posted to it are delivered before counting.
     */
    int count(String name) {
        idle();
        int n = 0;
        for (String e : events) if (e.equals(name)) n++;
        return n;
    }

    @Test
    public void mockStudyAnsweredToTheEnd() {
        // The mock study needs no config. Search and Sharing are both picked before one Submit, so
        // the 7 taps give the 4 Answered events asserted below.
        Plotline.showMockStudy(activity);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(sheet, "Social media");
        tap(sheet, "\uD83D\uDE0D");
        tap(sheet, "Search");
        tap(sheet, "Sharing");
        tap(sheet, "Submit");
        EditText input = find(sheet.getWindow().getDecorView(), EditText.class);
        input.setText("Great app");
        tap(sheet, "Submit");
        assertNotNull(find(sheet.getWindow().getDecorView(), "Thanks for your input"));
        assertTrue(sheet.isShowing());
        // The thanks screen stays up until the looper advances 3 seconds, then the sheet closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(sheet.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        assertEquals(4, count("Plotline Study Answered"));
        assertEquals(1, count("Plotline Study Completed"));
    }

    @Test
    public void configuredStudyShownOnItsEvent() {
        // With STUDY disabled, Checkout shows nothing, and "Other event" has no study. pause lets
        // background work run so the absence is real and not just early.
        Plotline.setDisabledStepTypes(new String[]{"STUDY"});
        Plotline.track("Checkout");
        Plotline.track("Other event");
        pause(300);
        assertFalse(Plotline.isPlotlineVisible());
        // After re-enabling, the same trigger is expected to show the study.
        Plotline.enableAllCampaignTypes();
        showOnCheckout();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(sheet, "Yes");
        assertNotNull(find(sheet.getWindow().getDecorView(), "Rate us"));
        // The first star is sent as "1", as the last response check below shows.
        tap(sheet, "\u2605");
        assertFalse(sheet.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        assertEquals(2, count("Plotline Study Answered"));
        assertEquals(1, count("Plotline Study Completed"));
        // Responses are posted in the background, so the test waits for at least 2 and then
        // asserts exactly 2.
        await(() -> server.received("response", "user1").size() >= 2);
        List<String> answers = server.received("response", "user1");
        assertEquals(2, answers.size());
        assertTrue(answers.get(0).contains("st1") && answers.get(0).contains("Yes"));
        assertTrue(answers.get(1).contains("q2") && answers.get(1).contains("\"1\""));

        // The study is shown a second time, so closing it from outside with dismissStudy can be
        // checked.
        showOnCheckout();
        ActivityCallback.dismissStudy();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Plotline.isPlotlineVisible());
    }

    /**
     * Tracks the trigger and then waits until the SDK reports a visible study.
     */
    static void showOnCheckout() {
        Plotline.track("Checkout");
        await(Plotline::isPlotlineVisible);
    }

    @Test
    public void actionRulesOfTheSheet() throws Exception {
        // The five questions make these rules. On q1, A skips to q3 and B ends the study. q3
        // redirects on Android, q4 tracks an event, and q5 sets a user attribute.
        List<StudyTemplates> qs = new ArrayList<>();
        qs.add(new StudyTemplates(question("q1", "SINGLE_CHOICE", "First",
                new JSONArray().put(rule("A", "SKIP", "ALL", "q3")).put(rule("B", "END", "ALL", null)), "A", "B")));
        qs.add(new StudyTemplates(question("q2", "SINGLE_CHOICE", "Second", null, "X")));
        qs.add(new StudyTemplates(question("q3", "SINGLE_CHOICE", "Third",
                new JSONArray().put(rule("SUBMIT", "CALLBACK", "ANDROID", "{\"screen\":\"home\"}")), "C")));
        qs.add(new StudyTemplates(question("q4", "SINGLE_CHOICE", "Fourth",
                new JSONArray().put(rule("SUBMIT", "TRACK_EVENT", "ALL", "{\"eventName\":\"Promo Clicked\"}")), "D")));
        qs.add(new StudyTemplates(question("q5", "SINGLE_CHOICE", "Fifth",
                new JSONArray().put(rule("SUBMIT", "IDENTIFY_USER", "ALL", "{\"plan\":\"gold\"}")), "E")));

        StudyBottomSheet sheet = StudyBottomSheet.create(activity, "rules", qs, false, "", true, "", 0);
        sheet.show();
        tap(sheet, "A");
        // SKIP jumps over the second question.
        assertNull(find(sheet.getWindow().getDecorView(), "Second"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "Third"));
        tap(sheet, "C");
        // The CALLBACK target JSON {"screen":"home"} reaches the redirect listener as a map.
        assertEquals(1, redirects.size());
        assertEquals("home", redirects.get(0).get("screen"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "Fourth"));
        tap(sheet, "D");
        // TRACK_EVENT writes "Promo Clicked" to the event table in the background, so awaitRow
        // polls until the row exists.
        awaitRow(() -> Plotline.getInstance().getDb().getEventDao().getEvent("Promo Clicked"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "Fifth"));
        tap(sheet, "E");
        // IDENTIFY_USER stores plan = gold as an attribute row.
        assertEquals("gold", awaitRow(() -> Plotline.getInstance().getDb().getAttributeDao().getAttribute("plan")).value);
        // Answering the last question closes the sheet and counts one completion.
        assertFalse(sheet.isShowing());
        assertEquals(1, count("Plotline Study Completed"));

        // END closes the study at once and counts it completed.
        StudyBottomSheet second = StudyBottomSheet.create(activity, "rules", qs, false, "", true, "", 0);
        second.show();
        tap(second, "B");
        assertFalse(second.isShowing());
        // The count is cumulative over both sheets, so one more completion makes 2.
        assertEquals(2, count("Plotline Study Completed"));
    }

    /**
     * Fetches the object that the web view registered as its JavaScript interface under the name
     * "Plotline".
     */
    static PlotlineWebView.PlotlineJsBridge bridge(PlotlineWebView web) {
        return (PlotlineWebView.PlotlineJsBridge) shadowOf(web).getJavascriptInterface("Plotline");
    }

    @Test
    public void webViewAnswerFromTheBridgeThreadMovesTheStudyOn() throws Exception {
        Plotline.track("Feedback");
        await(Plotline::isPlotlineVisible);
        Dialog sheet = ShadowDialog.getLatestDialog();
        PlotlineWebView web = find(sheet.getWindow().getDecorView(), PlotlineWebView.class);
        // A page calls the bridge off the main thread, as this thread does. join, then idle, lets
        // the step the bridge posts to the main looper run before the check.
        Thread page = new Thread(() -> bridge(web).onClick("yes", "NEXT", null, "ANDROID", false, false));
        page.start();
        page.join();
        idle();
        assertNotNull(find(sheet.getWindow().getDecorView(), "Rate us"));
    }

    @Test
    public void preloadWebViewQuestionIsBuiltBeforeTheSheetAndKept() {
        Plotline.track("Feedback");
        await(Plotline::isPlotlineVisible);
        Dialog sheet = ShadowDialog.getLatestDialog();
        PlotlineWebView web = find(sheet.getWindow().getDecorView(), PlotlineWebView.class);
        // The study's screen sets preload to true, so the web view is expected to be built before
        // the sheet opens.
        assertTrue(web.preloaded);
        bridge(web).onClick("yes", "NEXT", null, "ANDROID", false, false);
        idle();
        assertNotNull(find(sheet.getWindow().getDecorView(), "Rate us"));
        // Moving to the next question detaches the web view but must not destroy it.
        assertFalse("detached but not released", web.destroyed);
    }

    @Test
    public void lottieQuestionShowsItsLoadedAnimation() {
        Plotline.track("Celebrate");
        await(Plotline::isPlotlineVisible);
        LottieAnimationView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LottieAnimationView.class);
        // The composition is already present once the study is visible, so the animation was
        // fetched from /anim.json before the sheet showed.
        assertNotNull("loaded before the sheet opened", view.getComposition());
    }
}
