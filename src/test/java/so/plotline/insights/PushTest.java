/*
 * Robolectric tests that hand push data to PlotlinePush.showNotification and then inspect what the
 * shadow NotificationManager holds: the collapsed and expanded remote views, button clicks that
 * either start PlotlinePushActivity or cancel directly, progress bars refreshed by alarms
 * delivered to ProgressUpdateReceiver, and pushes that are not shown twice, including ones fetched
 * through push amplification at init. Each test starts from TestSupport.freshStart and a stub
 * server built from CONFIG, which tearDown stops. Notifications are looked up by the hashCode of
 * their notification id, and the tests await them because posting can finish after
 * showNotification returns.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.pause;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Config fragment for every test's stub server; the amplification test appends to it rather
     * than replacing it, so the same settings hold there too.
     */
    static final String CONFIG = "\"metricEventsType\":\"ALL\",\"maxEventsWaitTime\":1";

    Application app;
    StubServer server;
    NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Fresh SDK state comes first, before the notification manager handle and the stub server
        // are set up for this test.
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = TestSupport.startServer(CONFIG);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Progress element with full width (-1) and a RELATIVE timer of 120000; a freshly shown bar
     * reads 100 and reaches 0 at its end time, as the progress test checks.
     */
    static final String PROGRESS = "{\"type\":\"PROGRESS\",\"width\":-1,\"timer\":{\"type\":\"RELATIVE\",\"value\":120000}}";

    /**
     * The effect is quoted but the target is spliced in raw, so the target must already be JSON
     * text: button("DISMISS", "null") yields "effect":"DISMISS","target":null. The action is "buy"
     * in every case, which the click report checks for.
     */
    static String button(String effect, String target) {
        return "{\"type\":\"BUTTON\",\"text\":\"Buy\",\"alignment\":\"START\",\"clickAction\":{\"action\":\"buy\","
                + "\"effect\":\"" + effect + "\",\"target\":" + target + "}}";
    }

    /**
     * Holds the layout as a nested JSON object and has no collapsedLayout; it is only used for the
     * pushes list in the amplification config, unlike data(), which gives string values.
     */
    static String payload(String id, String children) {
        return "{\"notificationId\":\"" + id + "\",\"campaignId\":\"c1\",\"expandedLayout\":{\"type\":\"CONTAINER\","
                + "\"orientation\":\"VERTICAL\",\"children\":[" + children + "]}}";
    }

    /** Push data as a push service delivers it: every value a string. */
    static Map<String, String> data(String id, String children) {
        // Both layouts are encoded as JSON strings inside the map; the collapsed layout is the
        // single text "Short", so tests can tell the collapsed view from the expanded one.
        Map<String, String> data = new HashMap<>();
        data.put("notificationId", id);
        data.put("campaignId", "c1");
        data.put("expandedLayout", "{\"type\":\"CONTAINER\",\"orientation\":\"VERTICAL\",\"children\":[" + children + "]}");
        data.put("collapsedLayout", "{\"type\":\"TEXT\",\"text\":\"Short\",\"alignment\":\"START\",\"textStyle\":{}}");
        return data;
    }

    /**
     * Polls until a notification is posted under id.hashCode(), then reads it again to return it;
     * it waits for as long as TestSupport.await allows.
     */
    Notification awaitShown(String id) {
        await(() -> shadowOf(nm).getNotification(id.hashCode()) != null);
        return shadowOf(nm).getNotification(id.hashCode());
    }

    /**
     * Inflates the expanded RemoteViews into a throwaway FrameLayout parent so its views can be
     * found by id and clicked; each call builds a new view tree.
     */
    View expanded(Notification n) {
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void pushWithTextButtonImageShowsOnceAndItsButtonTracksTheEventAndTheClick() throws Exception {
        // Initialised as user-1 so the events and click reports sent for this user can be read
        // back from the stub.
        TestSupport.init(app, "user-1", server);
        String children = "{\"type\":\"TEXT\",\"text\":\"Hello <b>there</b>\",\"alignment\":\"START\",\"textStyle\":{}},"
                + button("TRACK_EVENT", "{\"eventName\":\"Bought\",\"properties\":{\"sku\":\"a1\"}}") + ","
                + "{\"type\":\"IMAGE\",\"width\":-1,\"text\":\"" + server.endpoint() + "/banner.png\"}";
        PlotlinePush.getInstance().showNotification(app, data("n1", children));
        Notification n = awaitShown("n1");
        // Exactly one notification: the push was posted once.
        assertEquals(1, shadowOf(nm).size());

        View views = expanded(n);
        // The bold markup is rendered as styling, so the plain string read back is "Hello there"
        // with no tags.
        assertEquals("Hello there", ((TextView) views.findViewById(R.id.pl_text)).getText().toString());
        assertNotNull(views.findViewById(R.id.pl_image));
        // The collapsed view shows the collapsedLayout text, not the expanded content.
        assertEquals("Short", ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.pl_text)).getText().toString());

        // The button opens the push activity, which runs the effect, records the click and cancels.
        views.findViewById(R.id.pl_button).performClick();
        // The button's click is recorded as a started activity on the shadow application, which is
        // how the test gets hold of the click intent.
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(PlotlinePushActivity.class.getName(), click.getComponent().getClassName());
        // Creating the activity runs the click; the notification is gone straight after create,
        // while the server reports are awaited because they arrive later.
        Robolectric.buildActivity(PlotlinePushActivity.class, click).create();
        assertEquals(0, shadowOf(nm).size());
        await(() -> server.received("events", "user-1").toString().contains("Bought"));
        await(() -> !server.received("click", "user-1").isEmpty());
        String clickBody = server.received("click", "user-1").get(0);
        // The click report must name the push id n1, the kind "click" and the button's action
        // "buy".
        assertTrue(clickBody, clickBody.contains("\"n1\"") && clickBody.contains("\"click\"") && clickBody.contains("\"buy\""));

        // The same push arriving again is not shown again.
        PlotlinePush.getInstance().showNotification(app, data("n1", children));
        // A skipped push produces nothing to await, so the test waits a fixed 300 ms before
        // checking that nothing was posted.
        pause(300);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void buttonsSharingAnActionEachOpenTheirOwnPush() throws Exception {
        // Both pushes carry the identical button, so the only difference between their click
        // intents is the push itself; clicking the first view after the second push is posted must
        // still open n9.
        String buy = button("TRACK_EVENT", "{\"eventName\":\"Bought\"}");
        PlotlinePush.getInstance().showNotification(app, data("n9", buy));
        View first = expanded(awaitShown("n9"));
        PlotlinePush.getInstance().showNotification(app, data("n10", buy));
        awaitShown("n10");
        first.findViewById(R.id.pl_button).performClick();
        assertEquals("n9", shadowOf(app).getNextStartedActivity().getBundleExtra("bundle").getString("notificationId"));
    }

    @Test
    public void dismissClickCancelsAndIsTracked() throws Exception {
        // A DISMISS button cancels the notification without starting any activity, and the click
        // is still reported, with kind "dismiss".
        TestSupport.init(app, "user-1", server);
        PlotlinePush.getInstance().showNotification(app, data("n2", button("DISMISS", "null")));
        expanded(awaitShown("n2")).findViewById(R.id.pl_button).performClick();
        await(() -> shadowOf(nm).size() == 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        await(() -> server.received("click", "user-1").toString().contains("\"dismiss\""));
    }

    @Test
    public void progressBarAdvancesEachSecondUntilItsEnd() throws Exception {
        // Lets the shadow AlarmManager report exact alarms as allowed; the assertions below then
        // expect an alarm to be scheduled after each update.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PlotlinePush.getInstance().showNotification(app,
                data("n3", PROGRESS));
        // Just shown, the bar is full.
        assertEquals(100, progress(awaitShown("n3")));

        // Once 1.5 s of 120 s have passed, the bar lies strictly between 0 and 100.
        Thread.sleep(1500); // the bar is worked out from the wall clock, so time has to pass
        Intent update = fireNextAlarm(am, null);
        int progress = progress(shadowOf(nm).getNotification("n3".hashCode()));
        assertTrue("progress " + progress, progress > 0 && progress < 100);
        // fireNextAlarm removed the alarm it fired, so a scheduled alarm here means the update set
        // up the next one.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        // At its end time the bar is empty and no further update is set.
        fireNextAlarm(am, update.getLongExtra("startTime", 0));
        assertEquals(0, progress(shadowOf(nm).getNotification("n3".hashCode())));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void dismissedProgressPushStaysGone() throws Exception {
        // The dismissed push's alarm is still fired here; the update must neither post the
        // notification again nor schedule another alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PlotlinePush.getInstance().showNotification(app, data("n6", PROGRESS + "," + button("DISMISS", "null")));
        expanded(awaitShown("n6")).findViewById(R.id.pl_button).performClick();
        await(() -> shadowOf(nm).size() == 0);
        fireNextAlarm(am, null);
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void progressUpdatesDoNotGrowTheNotification() throws Exception {
        // Two updates in a row must leave the parceled notification the same size, so repeated
        // updates do not pile content into the RemoteViews.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PlotlinePush.getInstance().showNotification(app, data("n7", PROGRESS));
        awaitShown("n7");
        fireNextAlarm(am, null);
        int size = size(shadowOf(nm).getNotification("n7".hashCode()));
        fireNextAlarm(am, null);
        assertEquals(size, size(shadowOf(nm).getNotification("n7".hashCode())));
    }

    /**
     * Byte size of the notification once written to a Parcel, used as a measure of how much its
     * views carry.
     */
    static int size(Notification n) {
        Parcel parcel = Parcel.obtain();
        n.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    @Test
    public void pushWithoutCollapsedLayoutShowsItsContentCollapsed() throws Exception {
        // With collapsedLayout removed, the collapsed view has to show the expanded content, here
        // the text "Hi".
        Map<String, String> data = data("n8", "{\"type\":\"TEXT\",\"text\":\"Hi\",\"alignment\":\"START\",\"textStyle\":{}}");
        data.remove("collapsedLayout");
        PlotlinePush.getInstance().showNotification(app, data);
        assertNotNull(TestSupport.find(awaitShown("n8").contentView.apply(app, new FrameLayout(app)), "Hi"));
    }

    /**
     * Reads the timer bar from a fresh inflation of the expanded view, so it reflects the
     * notification as last posted.
     */
    int progress(Notification n) {
        return ((ProgressBar) expanded(n).findViewById(R.id.pl_timer_progress)).getProgress();
    }

    /**
     * Takes the next scheduled alarm, reads the intent saved in its PendingIntent and, when
     * endTime is given, overrides that extra. It then delivers the intent to a new
     * ProgressUpdateReceiver on this thread, so the update is finished on return; the intent is
     * returned so its extras can be reused.
     */
    Intent fireNextAlarm(AlarmManager am, Long endTime) {
        // getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm.
        Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        if (endTime != null) {
            intent.putExtra("endTime", endTime.longValue());
        }
        new ProgressUpdateReceiver().onReceive(app, intent);
        return intent;
    }

    @Test
    public void amplifiedPushAlreadyShownIsNotShownAgain() throws Exception {
        // The config enables push amplification and lists n4 and n5 as pushes to deliver.
        TestSupport.writeConfig(server.configJson, CONFIG + ",\"pushAmplification\":{\"enabled\":true},\"pushes\":["
                + payload("n4", button("NONE", "null")) + "," + payload("n5", button("NONE", "null")) + "]");
        PlotlinePush.getInstance().showNotification(app, data("n4", button("NONE", "null")));
        awaitShown("n4");
        // n4 is cleared from the tray, so only a second showing could bring it back.
        nm.cancelAll();

        TestSupport.init(app, "user-1", server);
        awaitShown("n5");
        pause(300);
        // Init asks for amplified pushes exactly once; n5 is shown, while n4, already shown, stays
        // away.
        assertEquals(1, server.received("pushAmplification", "user-1").size());
        assertNull(shadowOf(nm).getNotification("n4".hashCode()));
        assertEquals(1, shadowOf(nm).size());
    }
}
