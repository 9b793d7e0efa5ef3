/*
 * Robolectric tests of how the SDK starts up. Each test first clears SDK state with freshStart,
 * then starts a stub server whose config has a search interval of 2222, and records init callbacks
 * into calls. After Plotline.init, each test polls with await until initialization or a callback
 * is seen. It then checks what the server received, which interval the SDK adopted and what the
 * database holds. The cache tests seed a config row with an interval of 1111 before init, so the
 * interval read back shows whether the cached or the fetched config won. The migration test builds
 * a version-1 database file by hand before the SDK opens it.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.TestSupport.await;
import static so.plotline.insights.TestSupport.inBackground;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.CachedConfig;
import so.plotline.insights.Database.ConfigStore;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.ShownNotification;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The %d takes the search interval, so each test can tell which config the SDK adopted: 2222
     * comes from the server and 1111 from a seeded cache row.
     */
    static final String CONFIG = "\"metricEventsType\":\"ALL\",\"maxEventsWaitTime\":1,\"searchIntervalMillis\":%d,\"ttl\":60000";

    Application app;
    StubServer server;
    /**
     * Entries are added in callback order, and tests compare the list's string form, so one
     * success reads "[initialized]" and a failure reads "failure: " plus the message.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(String.format(CONFIG, 2222));
        // The callback is registered in setUp, before any test calls init, so the first outcome of
        // init is always recorded.
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override public void onInitialized() { calls.add("initialized"); }
            @Override public void onFailure(String errorMessage) { calls.add("failure: " + errorMessage); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initAgainstStubServerEndsInitializedAndSendsAppOpen() {
        Plotline.init(app, "key-1", "user-1", server.endpoint());
        // The test waits for both the flag and a recorded callback, so the later check on calls
        // cannot run before the callback has arrived.
        await(() -> Plotline.getInstance().getInitialized() && !calls.isEmpty());
        // Events reach the server separately from the config fetch, so the test needs a second
        // wait for them.
        await(() -> server.received("events", "user-1").toString().contains("Default: App Open"));
        assertEquals(1, server.received("config", "user-1").size());
        assertEquals(2222, Plotline.getInstance().getSearchIntervalMillis());
        assertEquals("[initialized]", calls.toString());
        // The event was counted in the database too.
        EventEntity appOpen = inBackground(() -> Plotline.getInstance().getDb().getEventDao().getEvent("Default: App Open"));
        assertEquals(1, appOpen.count);
    }

    @Test
    public void failedFetchCallsOnFailure() throws Exception {
        String endpoint = server.endpoint();
        // The endpoint string is read before the restart, and init is still given that old value,
        // so the config fetch is expected to fail and only onFailure should be recorded.
        server.stop();
        server.start(0);
        Plotline.init(app, "key-1", "user-1", endpoint);
        await(() -> !calls.isEmpty());
        assertTrue(calls.toString(), calls.get(0).startsWith("failure"));
        assertFalse(Plotline.getInstance().getInitialized());
    }

    @Test
    public void freshCachedConfigIsUsedWithoutFetch() throws Exception {
        // A fetchedAt of now lies inside the row's 60000 ms maxAge, so the cached row counts as
        // fresh.
        cacheConfig(TestSupport.config(String.format(CONFIG, 1111)), System.currentTimeMillis());
        Plotline.init(app, "key-1", "user-1", server.endpoint());
        await(() -> Plotline.getInstance().getInitialized());
        assertEquals(1111, Plotline.getInstance().getSearchIntervalMillis());
        // Zero config requests shows that the interval of 1111 came from the cached row alone.
        assertEquals(0, server.received("config", "user-1").size());
    }

    @Test
    public void staleCachedConfigIsFetchedAgainAndReplaced() throws Exception {
        // A row fetched 61000 ms ago is 1000 ms past its 60000 ms maxAge, so init must fetch
        // again, and the fetched interval of 2222 replaces the cached 1111.
        cacheConfig(TestSupport.config(String.format(CONFIG, 1111)), System.currentTimeMillis() - 61000);
        Plotline.init(app, "key-1", "user-1", server.endpoint());
        await(() -> Plotline.getInstance().getInitialized());
        assertEquals(2222, Plotline.getInstance().getSearchIntervalMillis());
        assertEquals(1, server.received("config", "user-1").size());
        // The cache row is rewritten in the background after init, so the test polls for it, and
        // each read goes through inBackground because it touches the database.
        await(() -> inBackground(() -> ConfigStore.getConfig().configJson.contains("2222")));
    }

    @Test
    public void version1DatabaseMigratesTo8() {
        // The test relies on initializeDb opening this same file, so the hand-built tables become
        // the SDK's starting schema.
        File file = app.getDatabasePath("event-db-4");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE events (eventName TEXT NOT NULL PRIMARY KEY, count INTEGER NOT NULL, "
                + "firstUsed INTEGER NOT NULL, lastUsed INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE attributes (attributeName TEXT NOT NULL PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO events VALUES ('Signed Up', 3, 10, 20)");
        old.execSQL("INSERT INTO attributes VALUES ('plan', 'gold')");
        // Setting the version to 1 makes the SDK run every migration step from 1 up to 8 when it
        // opens the file.
        old.setVersion(1);
        old.close();

        Plotline.getInstance().initializeDb(app);
        UserDatabase db = Plotline.getInstance().getDb();
        inBackground(() -> {
            assertEquals(8, db.getOpenHelper().getReadableDatabase().getVersion());
            EventEntity event = db.getEventDao().getEvent("Signed Up");
            assertEquals(3, event.count);
            assertEquals("gold", db.getAttributeDao().getAttribute("plan").value);
            // A save and read with a maxAge of 5 shows that the migrated config table accepts and
            // returns that column.
            ConfigStore.saveConfig("{}", 5L);
            assertEquals(Long.valueOf(5), ConfigStore.getConfig().maxAge);
            // The second insert with the same id "n1" returns -1 and the first returns 1, which
            // shows shown notifications are unique by id after the migration.
            assertEquals(1, db.shownNotificationDao().insert(new ShownNotification("n1", 1, "push")));
            assertEquals(-1, db.shownNotificationDao().insert(new ShownNotification("n1", 2, "push")));
            // An empty list of stories gives an empty map, which shows the story table can be
            // queried after the migration.
            assertEquals(0, db.getStoryDao().getViewCounts(new ArrayList<>()).size());
            return null;
        });
    }

    /** High RAM: the database is opened before the fetch and the cache is read. */
    void cacheConfig(String json, long fetchedAt) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8 × 2^30 = 8589934592 bytes, or 8 GiB, as the device's total memory.
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The database is opened here, before init, so the seeded row is in place when init reads
        // the cache.
        Plotline.getInstance().initializeDb(app);
        inBackground(() -> {
            CachedConfig cached = new CachedConfig();
            cached.configJson = json;
            // The maxAge of 60000 ms is the window that the fresh and stale tests place fetchedAt
            // inside or outside.
            cached.maxAge = 60000L;
            cached.fetchedAt = fetchedAt;
            Plotline.getInstance().getDb().getConfigDao().insert(cached);
            return null;
        });
    }
}
