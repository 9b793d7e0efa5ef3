/*
 * Robolectric tests run with native graphics, so decoded screenshots have real pixels to sample.
 * They cover session replay screenshots (Wi-Fi gating, masked views, excluded pages, session end),
 * crashes caught by the handler that PlotlineCrashInitProvider installs and uploaded on the next
 * init, and page capture for users listed in pageCaptureUsers, driven through a button shown in a
 * popup window. Each test starts its own stub server with a config fragment, either directly or
 * through capture(). tearDown puts back the uncaught exception handler and locale captured when
 * the test instance was built and stops a server if one was started.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.idle;
import static so.plotline.insights.TestSupport.pause;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Database.SettingsStore;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayCrashCaptureTest {
    Application app;
    StubServer server;
    /**
     * Captured when JUnit builds the test instance, before any test swaps the handler, so tearDown
     * can restore it.
     */
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    final Locale defaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Locale.setDefault(defaultLocale);
        if (server != null) server.stop();
    }

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
    }

    // A fresh app start: a new SDK instance initialised against the stub.
    void init(Context context, String userId) {
        TestSupport.freshStart();
        // A server must already be running; tests that only call capture() get one started there.
        TestSupport.init(context, userId, server);
    }

    /**
     * White root holding a 200x100 TextView at the top left, tagged price_label and showing text
     * that masking has to hide; idle lets layout run so the view has bounds before anything
     * captures it.
     */
    HostActivity activityWithText() {
        HostActivity activity = TestSupport.hostActivity();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        TextView secret = new TextView(activity);
        secret.setText("card 4242");
        secret.setTag("price_label");
        root.addView(secret, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        idle();
        return activity;
    }

    @Test
    public void replaySendsMaskedScreenshotsOnWifiOfUnexcludedPagesUntilSessionEnds() throws Exception {
        // Screenshots every 500 ms; text, image and unknown views are masked, and the page
        // checkout is excluded from recording.
        server = TestSupport.startServer("\"sessionRecording\":{\"enabled\":true,\"sessionId\":\"s-1\",\"screenshotInterval\":500,"
                + "\"maxSessionDuration\":2,\"autoMaskedViews\":[\"text\",\"image\",\"unknown\"],\"excludedPages\":[\"checkout\"]}");
        HostActivity activity = activityWithText();
        // A 100x100 image placed 220 px from the left, beside the 200 px wide text, so x 270 falls
        // inside it.
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(100, 100);
        right.leftMargin = 220;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(new ImageView(activity), right);
        // Turkish is the locale in which case conversion of the letter i differs from English, so
        // names such as "image" are put to the test.
        Locale.setDefault(new Locale("tr", "TR")); // the names are read whatever the device's language
        init(activity, "u-1");
        Plotline.trackPage("home");
        // Tick by tick: no Wi-Fi, nothing; Wi-Fi on home, shot one; checkout, nothing; home again,
        // shot two; after the long tick, nothing more, so exactly two shots are expected.
        tickFor(500); // not on Wi-Fi yet: wifiOnly defaults to true
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tickFor(500); // home: sent
        Plotline.trackPage("checkout");
        tickFor(500); // excluded
        Plotline.trackPage("home");
        tickFor(500); // home: sent
        tickFor(3000); // the session has ended
        await(() -> server.received("sessionReplay", "u-1").size() >= 2);
        // Waits a little longer so that any late, extra shot would be counted.
        pause(300);
        List<String> shots = server.received("sessionReplay", "u-1");
        assertEquals(2, shots.size());
        // The second shot comes from the second visit to home and is reported with the page
        // a:home.
        JSONObject shot = new JSONObject(shots.get(1));
        assertEquals("s-1", shot.getString("sessionId"));
        assertEquals("a:home", shot.getString("page"));
        byte[] jpeg = Base64.decode(shot.getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] at = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(at);
        // Sample points: (100, 50) lies in the text, (270, 50) in the image and (100, 200) below
        // both on the white background; masked areas must read darker than 40 and the rest
        // brighter than 215.
        assertTrue("text painted over", brightness(image.getPixel(at[0] + 100, at[1] + 50)) < 40);
        assertTrue("image painted over", brightness(image.getPixel(at[0] + 270, at[1] + 50)) < 40);
        assertTrue("rest as it is", brightness(image.getPixel(at[0] + 100, at[1] + 200)) > 215);
    }

    @Test
    public void crashWrittenByHandlerIsUploadedOnNextStartAndRemoved() throws Exception {
        server = TestSupport.startServer("\"shouldEnableCrashAnalytics\":true");
        List<Throwable> handedOn = new ArrayList<>();
        // Stands in for whatever handler the app had, recording every throwable handed on to it.
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Robolectric.setupContentProvider(PlotlineCrashInitProvider.class);
        // Crash analytics is not enabled yet, so the provider leaves the handler as it was.
        assertSame("not enabled yet: nothing installed", previous, Thread.getDefaultUncaughtExceptionHandler());

        init(app, "u-2");
        // The enabling flag comes from the server config and is saved by the first init; only the
        // next provider start reads it.
        await(() -> "true".equals(SettingsStore.get(app, "shouldEnableCrashAnalytics", "")));
        Robolectric.setupContentProvider(PlotlineCrashInitProvider.class); // the next app start
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        RuntimeException crash = new IllegalStateException("boom");
        // The handler passes the crash on to the previous handler and writes one file into
        // plotline_crashes.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        File dir = new File(app.getFilesDir(), "plotline_crashes");
        assertEquals(1, dir.listFiles().length);

        // The next init uploads the saved report, which carries the exception class and message
        // and a stack trace from this method, and then deletes the file.
        init(app, "u-2");
        await(() -> server.received("crashReport", "u-2").size() == 1);
        JSONObject report = new JSONObject(server.received("crashReport", "u-2").get(0)).getJSONObject("report");
        assertEquals("java.lang.IllegalStateException", report.getString("exception"));
        assertEquals("boom", report.getString("message"));
        assertTrue(report.getString("stackTrace").contains("crashWrittenByHandlerIsUploaded"));
        await(() -> dir.listFiles().length == 0);
    }

    @Test
    public void captureUserGetsButtonThatUploadsPageWithElements() throws Exception {
        // The user someone is not listed in pageCaptureUsers, so no capture button pops up.
        server = TestSupport.startServer("\"pageCaptureUsers\":{\"tester\":\"QA\"}");
        HostActivity activity = activityWithText();
        init(activity, "someone");
        idle();
        assertNull(shadowOf(app).getLatestPopupWindow());

        JSONObject capture = capture(activity);
        assertEquals("a:cart", capture.getString("page"));
        assertTrue(capture.getString("image").length() > 100);
        String elements = capture.getJSONArray("elements").toString();
        assertTrue(elements, elements.contains("\"clientElementId\":\"price_label\""));
        // The element for the tagged text reports the 200 px width it was given.
        assertTrue(elements, elements.contains("\"width\":200"));

        // The button follows the user to the next screen.
        View button = shadowOf(app).getLatestPopupWindow().getContentView();
        // Opening another activity replaces the popup with a new button view.
        TestSupport.hostActivity();
        assertNotSame(button, shadowOf(app).getLatestPopupWindow().getContentView());
    }

    // The user "tester" of the config's page-capture users presses the capture button over the activity's "cart" page.
    JSONObject capture(HostActivity activity) throws Exception {
        if (server == null) server = TestSupport.startServer("\"pageCaptureUsers\":{\"tester\":\"QA\"}");
        init(activity, "tester");
        Plotline.trackPage("cart");
        await(() -> shadowOf(app).getLatestPopupWindow() != null);
        View button = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(button.isShown());
        button.performClick();
        await(() -> server.received("pageCapture", "tester").size() == 1);
        return new JSONObject(server.received("pageCapture", "tester").get(0));
    }

    @Test
    public void captureHoldsTheAppScreenOnly() throws Exception {
        HostActivity activity = activityWithText();
        JSONObject capture = capture(activity);
        assertFalse(capture.getJSONArray("elements").toString().contains("capture_button"));
        byte[] jpeg = Base64.decode(capture.getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View content = activity.findViewById(android.R.id.content);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        assertTrue("no button", brightness(image.getPixel(at[0] + content.getWidth() - 46, at[1] + content.getHeight() - 46)) > 215);
    }

    @Test
    public void elementsBelowTheScreenAreLeftOut() throws Exception {
        // A view laid out 5000 px down is off the screen, so only on-screen elements such as
        // price_label are listed.
        HostActivity activity = activityWithText();
        View below = new View(activity);
        below.setTag("below_fold");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.topMargin = 5000;
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(below, params);
        String elements = capture(activity).getJSONArray("elements").toString();
        assertTrue(elements, elements.contains("price_label"));
        assertFalse(elements, elements.contains("below_fold"));
    }

    /**
     * DialogFragment whose content is one 150x50 TextView tagged pay_button, shown over the host
     * activity to test capturing a dialog.
     */
    public static class Sheet extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(requireContext());
            TextView pay = new TextView(requireContext());
            pay.setText("Pay");
            pay.setTag("pay_button");
            root.addView(pay, new FrameLayout.LayoutParams(150, 50));
            return root;
        }
    }

    @Test
    public void dialogCaptureListsTheDialogsElements() throws Exception {
        HostActivity activity = activityWithText();
        new Sheet().show(activity.getSupportFragmentManager(), "sheet");
        idle();
        String elements = capture(activity).getJSONArray("elements").toString();
        assertTrue(elements, elements.contains("pay_button"));
        assertFalse(elements, elements.contains("price_label"));
    }

    @Test
    public void listedUserCallsAsTestUserAndCaptureCarriesItsToken() throws Exception {
        JSONObject capture = capture(activityWithText());
        assertEquals("QA", capture.getString("testUserToken"));
        assertEquals("yes", capture.getString("x-is-test-user"));
    }

    /**
     * Mean of the red, green and blue channels on a 0 to 255 scale: white reads 255 and black 0,
     * against which the 40 and 215 thresholds are set.
     */
    static int brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /**
     * Advances the main looper's clock and runs tasks falling due, so a 500 ms tick allows one
     * screenshot at the 500 ms interval.
     */
    static void tickFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
