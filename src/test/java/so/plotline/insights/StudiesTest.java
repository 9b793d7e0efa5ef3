package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Models.StudyTemplates;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StudiesTest {
    StubServer server;
    HostActivity activity;
    final List<String> events = new ArrayList<>();
    final List<Map<String, String>> redirects = new ArrayList<>();

    static JSONObject question(String id, String type, String title, JSONArray actions, String... options) throws Exception {
        JSONArray opts = new JSONArray();
        for (String o : options) opts.put(new JSONObject().put("text", o));
        return new JSONObject().put("id", id).put("type", type).put("question", title)
                .put("options", opts).put("actions", actions == null ? new JSONArray() : actions);
    }

    static JSONObject rule(String action, String effect, String platform, String target) throws Exception {
        JSONObject r = new JSONObject().put("action", action).put("effect", effect).put("platform", platform);
        return target == null ? r : r.put("target", target);
    }

    @Before
    public void setUp() throws Exception {
        Plotline.instance = null;
        JSONObject study = new JSONObject().put("studyId", "st1").put("triggers", new JSONArray().put("Checkout"))
                .put("properties", new JSONObject().put("studyName", "Checkout survey"))
                .put("showThankYouScreen", false)
                .put("questions", new JSONArray()
                        .put(question("q1", "SINGLE_CHOICE", "Did you find it?", null, "Yes", "No"))
                        .put(question("q2", "RATING", "Rate us", null)));
        JSONObject config = new JSONObject().put("events", new JSONArray().put("Checkout")).put("attributes", new JSONArray())
                .put("compositeCodeEvents", new JSONArray()).put("studies", new JSONArray().put(study));
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), config.toString().getBytes("UTF-8"));
        server = new StubServer(file).start(0);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Plotline.init(activity, "key", "user1", server.endpoint());
        for (int i = 0; i < 500 && !Plotline.getInstance().getInitialized(); i++) idle(20);
        assertTrue(Plotline.getInstance().getInitialized());
        Plotline.setPlotlineEventsListener((name, props) -> events.add(name));
        Plotline.setPlotlineRedirectListener(map -> redirects.add(map));
        idle(50);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle(long sleepMs) {
        try { Thread.sleep(sleepMs); } catch (InterruptedException ignored) { }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void tap(Dialog sheet, String text) {
        TextView t = find(sheet.getWindow().getDecorView(), text);
        assertNotNull("no view with text " + text, t);
        // Options are rows holding their label; a row takes the click.
        View target = t.hasOnClickListeners() ? t : (View) t.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A database read off the main thread, retried until it finds a row. */
    static <T> T poll(Callable<T> read) throws Exception {
        T row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            idle(20);
            row = Executors.newSingleThreadExecutor().submit(read).get();
        }
        return row;
    }

    int count(String name) {
        idle(0);
        int n = 0;
        for (String e : events) if (e.equals(name)) n++;
        return n;
    }

    @Test
    public void mockStudyAnsweredToTheEnd() {
        Plotline.showMockStudy(activity);
        idle(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(sheet, "Social media");
        tap(sheet, "\uD83D\uDE0D");
        tap(sheet, "Search");
        tap(sheet, "Sharing");
        tap(sheet, "Submit");
        EditText input = findEdit(sheet.getWindow().getDecorView());
        input.setText("Great app");
        tap(sheet, "Submit");
        assertNotNull(find(sheet.getWindow().getDecorView(), "Thanks for your input"));
        assertTrue(sheet.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(sheet.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        assertEquals(4, count("Plotline Study Answered"));
        assertEquals(1, count("Plotline Study Completed"));
    }

    @Test
    public void configuredStudyShownOnItsEvent() {
        Plotline.setDisabledStepTypes(new String[]{"STUDY"});
        Plotline.track("Checkout");
        Plotline.track("Other event");
        idle(300);
        assertFalse(Plotline.isPlotlineVisible());
        Plotline.enableAllCampaignTypes();
        showOnCheckout();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(sheet, "Yes");
        assertNotNull(find(sheet.getWindow().getDecorView(), "Rate us"));
        tap(sheet, "\u2605");
        assertFalse(sheet.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        assertEquals(2, count("Plotline Study Answered"));
        assertEquals(1, count("Plotline Study Completed"));
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 100 && answers.size() < 2; i++) {
            idle(20);
            answers = server.received("response", "user1");
        }
        assertEquals(2, answers.size());
        assertTrue(answers.get(0).contains("st1") && answers.get(0).contains("Yes"));
        assertTrue(answers.get(1).contains("q2") && answers.get(1).contains("\"1\""));

        showOnCheckout();
        ActivityCallback.dismissStudy();
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Plotline.isPlotlineVisible());
    }

    static void showOnCheckout() {
        Plotline.track("Checkout");
        for (int i = 0; i < 250 && !Plotline.isPlotlineVisible(); i++) idle(20);
        assertTrue(Plotline.isPlotlineVisible());
    }

    @Test
    public void actionRulesOfTheSheet() throws Exception {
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
        assertEquals(1, redirects.size());
        assertEquals("home", redirects.get(0).get("screen"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "Fourth"));
        tap(sheet, "D");
        assertNotNull(poll(() -> Plotline.getInstance().getDb().getEventDao().getEvent("Promo Clicked")));
        assertNotNull(find(sheet.getWindow().getDecorView(), "Fifth"));
        tap(sheet, "E");
        assertEquals("gold", poll(() -> Plotline.getInstance().getDb().getAttributeDao().getAttribute("plan")).value);
        assertFalse(sheet.isShowing());
        assertEquals(1, count("Plotline Study Completed"));

        // END closes the study at once and counts it completed.
        StudyBottomSheet second = StudyBottomSheet.create(activity, "rules", qs, false, "", true, "", 0);
        second.show();
        tap(second, "B");
        assertFalse(second.isShowing());
        assertEquals(2, count("Plotline Study Completed"));
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText t = findEdit(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
