/*
 * Runs under Robolectric and JUnit, so the activity, its main looper and the SDK's init all run
 * inside this JVM. The test registers an init callback, then launches DemoActivity with the
 * server's endpoint as an extra. It pumps the main looper until the SDK reports it is initialized,
 * then keeps pumping for a while. Finally it prints the flag result and every body the server
 * recorded, stops the server, and asserts that init succeeded.
 */
package so.plotline.insights.demo;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import so.plotline.insights.Plotline;
import so.plotline.stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server with example/config.json, runs DemoActivity, and prints what the SDK did. */
@RunWith(RobolectricTestRunner.class)
public class DemoScenario {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(new File("example/config.json")).start(0);
        // Registered before the activity starts, so the callback is in place when init ends either
        // way.
        Plotline.getInstance().registerInitCallback(new so.plotline.insights.Listeners.InitCallback() {
            @Override
            public void onInitialized() {
                System.out.println("[demo] SDK initialized against " + server.endpoint());
            }

            @Override
            public void onFailure(String reason) {
                System.out.println("[demo] SDK init failed: " + reason);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class)
                .putExtra("endpoint", server.endpoint());
        Robolectric.buildActivity(DemoActivity.class, intent).setup();
        // Up to 200 rounds of 50 ms, about 10 seconds, ending early once getInitialized is TRUE;
        // Boolean.TRUE.equals also copes with a null result.
        for (int i = 0; i < 200 && !Boolean.TRUE.equals(Plotline.getInstance().getInitialized()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A further 40 rounds, about 2 seconds, let main-thread work queued after init run before
        // anything is read.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("[demo] initialized: " + Plotline.getInstance().getInitialized());
        System.out.println("[demo] feature new_checkout enabled: " + Plotline.isFeatureEnabled("new_checkout")
                + ", variant " + Plotline.getFeatureFlag("new_checkout"));
        for (Map.Entry<String, java.util.List<String>> e : server.bodies.entrySet()) {
            // Each key holds two parts split by a newline, printed as "first for user second".
            System.out.println("[demo] server received " + e.getKey().replace("\n", " for user ") + ": " + e.getValue());
        }
        server.stop();
        // A failure here makes DemoMain exit with status 1; a null from getInitialized would throw
        // when unboxed.
        assertTrue(Plotline.getInstance().getInitialized());
    }
}
