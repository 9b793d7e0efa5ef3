/*
 * Robolectric tests that drive the SDK through its static API against a stub server and check the
 * local event, attribute, stored-event and widget tables and the request bodies the stub received.
 * Each test resets the SDK, starts the stub with extra config keys and inits as "u1", then waits
 * for the start-up identify before acting. Background writes are checked by polling with await,
 * and pause is used where a test proves that something did not happen. tearDown stops every batch
 * uploader and the stub, and clears the static Plotline instance so the next test starts from
 * nothing.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.idle;
import static so.plotline.insights.TestSupport.inBackground;
import static so.plotline.insights.TestSupport.pause;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventsAttributesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @After
    public void tearDown() {
        // Uploaders are stopped before the stub so no batch from this test keeps running into the
        // next one.
        EventsBatchUploader.stopAll();
        if (server != null) server.stop();
        Plotline.instance = null;
    }

    /** Starts the stub with the base config plus the given keys, and inits the SDK as user "u1". */
    private void start(String extraConfig) throws Exception {
        server = TestSupport.startServer(extraConfig);
        TestSupport.init(app, "u1", server);
        // The start-up identify has stored the default attributes.
        await(() -> attribute(Plotline.getInstance().getDb(), "userId") != null);
    }

    /**
     * Reads the aggregated row for one event name off the main thread; it is null until that name
     * has been tracked.
     */
    private static EventEntity event(String name) {
        return inBackground(() -> Plotline.getInstance().getDb().getEventDao().getEvent(name));
    }

    /**
     * Flattens every "events" request for u1 into eventName values, in request order. A body that
     * fails to parse becomes an AssertionError, so a malformed upload fails the test.
     */
    private List<String> sentEventNames() {
        List<String> names = new ArrayList<>();
        try {
            for (String body : server.received("events", "u1")) {
                JSONArray events = new JSONObject(body).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("eventName"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return names;
    }

    @Test
    public void eventsAreCountedAndUploadedByBatchSize() throws Exception {
        // Batch size 5 with App Open and $identify already queued: two Cart Viewed make 4 events,
        // so nothing is sent; the third makes 5 and sends one request. A wait time of 600 keeps
        // the timer from sending first.
        start("\"metricEventsType\":\"ALL\",\"maxEventsBatch\":5,\"maxEventsWaitTime\":600,\"eventTimestampsLimit\":2");
        // "Default: App Open" and the start-up "$identify" are already waiting in the batch.
        await(() -> event("Default: App Open") != null);
        Plotline.track("Cart Viewed", new JSONObject().put("total", 10));
        Plotline.track("Cart Viewed", new JSONObject().put("total", 20));
        // Repeats of one name update a single row, so count rises to 2 instead of a second row
        // appearing.
        await(() -> event("Cart Viewed") != null && event("Cart Viewed").count == 2);
        pause(300);
        // Four queued events stay below the batch of 5, so after the pause the stub must still
        // have no events request.
        assertTrue(server.received("events", "u1").isEmpty());

        Plotline.track("Cart Viewed", new JSONObject().put("total", 30));
        await(() -> server.received("events", "u1").size() == 1);
        List<String> names = sentEventNames();
        assertEquals(5, names.size());
        assertTrue(names.contains("$identify") && names.contains("Default: App Open"));

        EventEntity row = event("Cart Viewed");
        // Count is 3, but timestamps stop at eventTimestampsLimit 2, and properties hold the
        // latest track's total of 30.
        assertEquals(3, row.count);
        assertEquals(2, new JSONArray(row.timestamps).length());
        assertEquals(30, new JSONObject(row.properties).getInt("total"));
        // Once the batch is uploaded, the queue of stored events drains to zero.
        await(() -> storedEvents() == 0);
    }

    /**
     * Counts rows still queued for upload, unlike the per-name counts that event() reads.
     */
    private static int storedEvents() {
        return inBackground(() -> Plotline.getInstance().getDb().getStoredEventDao().getAll().size());
    }

    @Test
    public void eventsAreUploadedByWaitTimeAndSelectedFiltered() throws Exception {
        // SELECTED mode uploads only Checkout and $identify, and storedAttributes limits
        // identify's properties to "plan". Batch 100 is never reached, so the 1-unit wait time is
        // what triggers the send.
        start("\"metricEventsType\":\"SELECTED\",\"storedEvents\":[\"Checkout\"],\"storedAttributes\":[\"plan\"],"
                + "\"maxEventsBatch\":100,\"maxEventsWaitTime\":1");
        Plotline.track("Cart Viewed");
        Plotline.track("Checkout", new JSONObject().put("total", 5));
        Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Pune"));
        await(() -> sentEventNames().containsAll(Arrays.asList("Checkout", "$identify")));
        // Waiting past the wait time gives any further send a chance to arrive, so the count of 2
        // proves Cart Viewed was never uploaded.
        pause(1500);
        List<String> names = sentEventNames();
        assertEquals(2, names.size());
        assertTrue(names.contains("Checkout") && names.contains("$identify"));
        String sent = String.join("", server.received("events", "u1"));
        // "city" is not in storedAttributes, so "Pune" must not appear in any body.
        assertTrue(sent.contains("\"plan\":\"pro\"") && !sent.contains("Pune"));
        // The filter only affects upload: Cart Viewed is still counted locally.
        assertTrue(event("Cart Viewed").count == 1);
    }

    @Test
    public void compositeEventsAreTrackedWhenTheirConditionsHold() throws Exception {
        // Defines "Big Cart", tracked after a Cart Viewed whose total is greater than 100.
        start("\"compositeCodeEvents\":[{\"codeEventName\":\"Cart Viewed\",\"eventName\":\"Big Cart\","
                + "\"conditions\":[{\"type\":\"PROPERTY\",\"key\":\"total\",\"operator\":\"GREATER_THAN\",\"value\":100}]}]");
        Plotline.track("Cart Viewed", new JSONObject().put("total", 50));
        Plotline.track("Cart Viewed", new JSONObject().put("total", 150));
        // A total of 50 fails the condition and 150 passes it, so Big Cart is expected once while
        // Cart Viewed reaches 2.
        await(() -> event("Big Cart") != null && event("Cart Viewed").count == 2);
        pause(300);
        assertEquals(1, event("Big Cart").count);
    }

    @Test
    public void conditionRules() throws Exception {
        JSONObject props = new JSONObject().put("total", 150).put("city", "Pune");
        JSONObject attrs = new JSONObject().put("plan", "pro");
        JSONArray both = new JSONArray()
                .put(new JSONObject().put("type", "PROPERTY").put("key", "total").put("operator", "LESS_THAN").put("value", 200))
                .put(new JSONObject().put("type", "ATTRIBUTE").put("key", "plan").put("value", "free"));
        // With no combinator the conditions are ANDed: 150 < 200 holds, but plan "pro" is not
        // "free", so the result is false.
        assertFalse(PlotlineUtils.evaluateConditions(both, null, props, attrs));
        // With OR, the true LESS_THAN condition is enough.
        assertTrue(PlotlineUtils.evaluateConditions(both, new JSONObject().put("operator", "OR"), props, attrs));
        // No conditions and no data at all count as a pass.
        assertTrue(PlotlineUtils.evaluateConditions(null, null, null, null));
        // "Pune" contains "un", so CONTAINS passes.
        assertTrue(PlotlineUtils.evaluateConditions(new JSONArray().put(new JSONObject()
                .put("type", "PROPERTY").put("key", "city").put("operator", "CONTAINS").put("value", "un")), null, props, null));
        // EXISTS fails for a key that is absent from both properties and attributes.
        assertFalse(PlotlineUtils.evaluateConditions(new JSONArray().put(new JSONObject()
                .put("key", "missing").put("operator", "EXISTS")), null, props, attrs));
    }

    @Test
    public void eventsTrackedBeforeInitAreReplayed() throws Exception {
        // Before init, track only queues the event in the pre-init list; start replays it with its
        // properties and empties the list.
        Plotline.track("Early Event", new JSONObject().put("a", 1));
        assertEquals(1, Plotline.getInstance().getPreInitEvents().size());
        start("");
        await(() -> event("Early Event") != null);
        assertEquals(1, new JSONObject(event("Early Event").properties).getInt("a"));
        assertTrue(Plotline.getInstance().getPreInitEvents().isEmpty());
    }

    @Test
    public void identifyStoresRegistersAndTellsMonitors() throws Exception {
        Map<String, String> told = new HashMap<>();
        // The config already lists "plan" as a known attribute, so only new keys such as "age"
        // should be registered.
        start("\"attributes\":[\"plan\"]");
        // The monitor watches only "plan", so identify's "age" must not reach it; told ends with
        // exactly one entry.
        AttributeMonitor.addMonitor(new AttributeMonitor(Collections.singletonList("plan"), told::putAll));
        Plotline.identify(new JSONObject().put("plan", "pro").put("age", 31));
        // setLocale stores the locale as an attribute row named "locale".
        Plotline.setLocale(app, "fr");
        assertEquals("pro", told.get("plan"));
        assertEquals(1, told.size());
        // New keys are registered; "plan" is one the config already knows.
        await(() -> String.join("", server.received("attributes", "u1")).contains("age"));
        assertFalse(String.join("", server.received("attributes", "u1")).contains("\"plan\""));
        UserDatabase database = Plotline.getInstance().getDb();
        // Attribute values are stored as strings, so age 31 reads back as "31".
        await(() -> "fr".equals(attribute(database, "locale")) && "31".equals(attribute(database, "age")));
        assertEquals("pro", attribute(database, "plan"));
    }

    /**
     * Returns null when no row exists for the key, which lets start() and the tests poll until a
     * write lands.
     */
    private static String attribute(UserDatabase database, String key) {
        AttributeEntity row = inBackground(() -> database.getAttributeDao().getAttribute(key));
        return row == null ? null : row.value;
    }

    @Test
    public void realtimeAttributesGiveStoredWidgets() throws Exception {
        // "plan" is a realtime attribute. Widget w1 applies only when plan is "pro", and w2 has no
        // conditions.
        start("\"realtimeAttributes\":[\"plan\"],\"widgets\":["
                + "{\"widgetId\":\"w1\",\"clientElementId\":\"home_banner\",\"shouldSkip\":false,"
                + "\"conditions\":[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"value\":\"pro\"}]},"
                + "{\"widgetId\":\"w2\",\"clientElementId\":\"other\",\"shouldSkip\":false}]");
        UserDatabase database = Plotline.getInstance().getDb();
        await(() -> widgetIds(database).size() == 2);
        // Runs pending main-thread work so the listener set next sees only updates caused by the
        // identify below.
        idle();
        List<String> updated = new ArrayList<>();
        Plotline.getInstance().setWidgetsDataListener(widgets -> {
            for (WidgetData w : widgets) updated.add(w.id);
        });

        Plotline.identify(new JSONObject().put("plan", "pro"));
        await(() -> !updated.isEmpty());
        // Only w1's condition depends on "plan", so the listener gets one widget, whose id is its
        // client element id "home_banner".
        assertEquals(Collections.singletonList("home_banner"), updated);
        String sent = String.join("", server.received("events", "u1"));
        // The identify carrying the realtime attribute reaches the stub as an event with the new
        // value.
        assertTrue(sent.contains("$identify") && sent.contains("\"plan\":\"pro\""));
        await(() -> widgetIds(database).size() == 2);
        // Both widget rows remain and the upload queue is empty again.
        assertEquals(0, storedEvents());
    }

    private static List<String> widgetIds(UserDatabase database) {
        List<String> ids = new ArrayList<>();
        for (WidgetData w : inBackground(() -> database.getWidgetDao().getAll())) ids.add(w.id);
        return ids;
    }

    @Test
    public void listenerQueueKeepsTheLast20Events() throws Exception {
        start("");
        TestSupport.hostActivity();
        // 25 events go out before any listener is set. The queue keeps the last 20, so E1 to E5
        // are dropped, and the listener later receives E6 first and E25 last.
        for (int i = 1; i <= 25; i++) {
            PlotlineUtils.trackEvent("E" + i, new JSONObject(), new JSONObject());
        }
        idle();
        // drainSettings runs once before the listener is set and once after, so background
        // settings work around setting the listener finishes before the counts are checked.
        drainSettings();
        List<String> got = new ArrayList<>();
        Plotline.setPlotlineEventsListener((name, props) -> got.add(name));
        drainSettings();
        idle();
        assertEquals(20, got.size());
        assertEquals("E6", got.get(0));
        assertEquals("E25", got.get(19));

        // With a listener in place, a new event is delivered directly and lands after the 20
        // replayed ones, at index 20.
        PlotlineUtils.trackEvent("Live", new JSONObject(), new JSONObject());
        idle();
        assertEquals("Live", got.get(20));
    }

    /**
     * Queues a countdown on SettingsStore's background runner and waits up to 5 seconds for it;
     * the tests use it as a barrier behind settings work queued earlier.
     */
    private static void drainSettings() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        SettingsStore.runInBackground(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        // Batch 100 is never reached, so the tracked data stays in the local tables for logout to
        // clear.
        start("\"metricEventsType\":\"ALL\",\"maxEventsBatch\":100,\"maxEventsWaitTime\":600");
        Plotline.identify(new JSONObject().put("plan", "pro"));
        Plotline.track("Cart Viewed");
        UserDatabase database = Plotline.getInstance().getDb();
        await(() -> attribute(database, "plan") != null && event("Cart Viewed") != null);

        // logout(app) resets the initialized flag, drops the uploader and empties the event,
        // attribute, stored-event and widget tables.
        Plotline.logout(app);
        assertFalse(Plotline.getInstance().getInitialized());
        assertNull(Plotline.getInstance().getEventsBatchUploader());
        await(() -> inBackground(() -> database.getEventDao().getAll().isEmpty() && database.getAttributeDao().getAll().isEmpty()
                && database.getStoredEventDao().getAll().isEmpty() && database.getWidgetDao().getAll().isEmpty()));
        // After logout, tracking waits for the next init again.
        Plotline.track("After Logout");
        assertEquals(1, Plotline.getInstance().getPreInitEvents().size());

        // The no-argument logout records the logged-out state through SettingsStore, so the test
        // drains it before checking hasLoggedOut.
        Plotline.logout();
        drainSettings();
        await(() -> Plotline.getInstance().hasLoggedOut(app));
    }

    @Test
    public void eventsAreHandledInTrackedOrder() throws Exception {
        start("");
        // Twenty tracks of one name with n = 1 to 20: a count of 20 with n = 20 stored shows they
        // were handled in the order tracked.
        for (int i = 1; i <= 20; i++) Plotline.track("Tap", new JSONObject().put("n", i));
        await(() -> event("Tap") != null && event("Tap").count == 20);
        assertEquals(20, new JSONObject(event("Tap").properties).getInt("n"));
    }

    @Test
    public void noRequestHoldsMoreThanMaxEventsBatch() throws Exception {
        // Batch 100 keeps everything stored: App Open and $identify plus five E events make the 7
        // rows awaited below.
        start("\"metricEventsType\":\"ALL\",\"maxEventsBatch\":100,\"maxEventsWaitTime\":600");
        for (int i = 0; i < 5; i++) Plotline.track("E" + i);
        await(() -> storedEvents() == 7);
        // Next start with a batch of 4: the 7 stored events and 2 new ones wait.
        EventsBatchUploader.stopAll();
        TestSupport.freshStart();
        // Replaces the stub's config so the second init reads a batch size of 4.
        TestSupport.writeConfig(server.configJson, "\"metricEventsType\":\"ALL\",\"maxEventsBatch\":4,\"maxEventsWaitTime\":600");
        TestSupport.init(app, "u1", server);
        // Two full requests of 4 go at once; the last event waits.
        await(() -> server.received("events", "u1").size() == 2);
        // Each request carries exactly 4 events, the new maximum.
        assertEquals(4, new JSONObject(server.received("events", "u1").get(0)).getJSONArray("events").length());
        assertEquals(4, new JSONObject(server.received("events", "u1").get(1)).getJSONArray("events").length());
    }

    @Test
    public void newEventNamesAreRegisteredOnce() throws Exception {
        // "Known" is already in the config's event list, so only "Fresh" should be registered.
        start("\"events\":[\"Known\"]");
        Plotline.track("Known");
        Plotline.track("Fresh");
        Plotline.track("Fresh");
        await(() -> String.join("", server.received("registerEvents", "u1")).contains("Fresh"));
        pause(300);
        String sent = String.join("", server.received("registerEvents", "u1"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of times "Fresh" appears; it must be 1 although Fresh was tracked twice.
        assertEquals(1, sent.split("Fresh", -1).length - 1);
        assertFalse(sent.contains("Known"));
        assertTrue(Plotline.getInstance().getEvents().contains("Fresh"));
    }

    @Test
    public void startAfterLogoutIsANewUser() throws Exception {
        start("");
        Plotline.track("Cart Viewed");
        await(() -> event("Cart Viewed") != null);
        Plotline.logout();
        await(() -> Plotline.getInstance().hasLoggedOut(app));
        TestSupport.freshStart();
        // Init with an empty user id after logout gets a generated id, so the checks use that id
        // rather than "u1".
        TestSupport.init(app, "", server);
        String id = Plotline.getInstance().getIdentityManager().getUserId();
        assertNotEquals("u1", id);
        // The new user's first config request carries nothing from u1's tracked events, and the
        // local row is gone.
        assertFalse(server.received("config", id).get(0).contains("Cart Viewed"));
        assertNull(event("Cart Viewed"));
    }

    @Test
    public void savedLocaleIsUsedOnNextStart() throws Exception {
        start("");
        Plotline.setLocale(app, "fr");
        // The locale is persisted in SettingsStore under "locale", and the next init reads it back
        // as the SDK locale.
        await(() -> "fr".equals(SettingsStore.get(app, "locale", "")));
        EventsBatchUploader.stopAll();
        TestSupport.freshStart();
        TestSupport.init(app, "u1", server);
        assertEquals("fr", Plotline.getInstance().getsLocale());
    }
}
