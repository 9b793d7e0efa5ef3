/*
 * Robolectric tests of feature flags served in the stub's config: one flag in its target group
 * with variant B and a payload, one outside it with variant control. They cover loaded-listener
 * timing, answers for known and unknown keys, answers from stored flags on a restart whose server
 * is down, and answers after logout. FeatureFlagStore.flags is static, so setUp clears it together
 * with the SDK reset.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.inBackground;
import static so.plotline.insights.TestSupport.pause;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        FeatureFlagStore.flags.clear();
        server = TestSupport.startServer("\"featureFlags\":["
                + "{\"featureFlagId\":\"f1\",\"key\":\"new_checkout\",\"inTargetGroup\":true,\"experimentType\":\"AB\","
                + "\"variantId\":\"B\",\"payload\":{\"color\":\"red\"}},"
                + "{\"featureFlagId\":\"f2\",\"key\":\"dark_mode\",\"inTargetGroup\":false,\"variantId\":\"control\"}]");
    }

    @After
    public void tearDown() {
        server.stop();
        Plotline.instance = null;
    }

    @Test
    public void flagsFromConfigAnswerAndListenersAreCalledOnce() throws Exception {
        List<String> calls = new ArrayList<>();
        // A listener set before init is held until flags load; the pause shows it is not called
        // early, and flags answer disabled in the meantime.
        Plotline.setOnFeatureFlagsLoadedListener(() -> calls.add("before"));
        pause(300);
        assertEquals("[]", calls.toString());
        assertFalse(Plotline.isFeatureEnabled("new_checkout"));
        Plotline.init(app, "key", "u1", server.endpoint());
        await(() -> Plotline.getInstance().getIsFeatureFlagsLoaded() && !calls.isEmpty());
        assertEquals("[before]", calls.toString());

        assertTrue(Plotline.isFeatureEnabled("new_checkout"));
        assertEquals("B", Plotline.getFeatureFlag("new_checkout"));
        assertEquals("red", new JSONObject(Plotline.getFeatureFlagPayload("new_checkout")).getString("color"));
        // A flag outside its target group is disabled but still reports its variant; with no
        // payload in config, the payload is null.
        assertFalse(Plotline.isFeatureEnabled("dark_mode"));
        assertEquals("control", Plotline.getFeatureFlag("dark_mode"));
        assertNull(Plotline.getFeatureFlagPayload("dark_mode"));
        // An unknown key is disabled and returns null for both variant and payload.
        assertFalse(Plotline.isFeatureEnabled("unknown"));
        assertNull(Plotline.getFeatureFlag("unknown"));
        assertNull(Plotline.getFeatureFlagPayload("unknown"));

        // Set after loading: called at once, and the earlier listener is not called again.
        Plotline.setOnFeatureFlagsLoadedListener(() -> calls.add("after"));
        await(() -> calls.size() >= 2);
        assertEquals("[before, after]", calls.toString());
        // Called listeners are removed from the list, which is why "before" does not run a second
        // time.
        assertTrue(Plotline.getInstance().getFeatureFlagsLoadedListeners().isEmpty());
    }

    @Test
    public void storedFlagsAnswerOnNextStartBeforeConfig() throws Exception {
        Plotline.init(app, "key", "u1", server.endpoint());
        await(() -> Plotline.getInstance().getIsFeatureFlagsLoaded());
        // Both flags are persisted as rows, and the next start reads them back.
        await(() -> inBackground(() -> Plotline.getInstance().getDb().getFeatureFlagDao().getAll().size() == 2));

        // Next start: a fresh process whose server does not answer.
        TestSupport.freshStart();
        FeatureFlagStore.flags.clear();
        String endpoint = server.endpoint();
        server.stop();
        // With the server down, the stored rows answer flag queries even though neither the loaded
        // flag nor the initialized flag is ever set.
        Plotline.init(app, "key", "u1", endpoint);
        await(() -> Plotline.getInstance().getFeatureFlagStore() != null);
        assertTrue(Plotline.isFeatureEnabled("new_checkout"));
        assertEquals("B", Plotline.getFeatureFlag("new_checkout"));
        assertFalse(Plotline.getInstance().getIsFeatureFlagsLoaded());
        assertFalse(Plotline.getInstance().getInitialized());
        server.start(0);
    }

    @Test
    public void flagsAnswerAsUnloadedAfterLogout() {
        TestSupport.init(app, "u1", server);
        await(() -> Plotline.isFeatureEnabled("new_checkout"));
        Plotline.logout(app);
        await(() -> !Plotline.isFeatureEnabled("new_checkout"));
        assertNull(Plotline.getFeatureFlag("new_checkout"));
        assertNull(Plotline.getFeatureFlagPayload("new_checkout"));
    }
}
