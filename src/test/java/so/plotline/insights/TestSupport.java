package so.plotline.insights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import so.plotline.stubs.StubServer;

/** Shared test steps: a stub server with a config, init-and-wait, waits off fixed sleeps, view searches. */
final class TestSupport {
    private TestSupport() {
    }

    /** The smallest config the SDK accepts, with the given members (e.g. "\"ttl\":5") added or replacing. */
    static String config(String members) throws Exception {
        JSONObject config = new JSONObject("{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}");
        JSONObject extra = new JSONObject("{" + members + "}");
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // put replaces a base key of the same name, so members can override the defaults.
            config.put(key, extra.get(key));
        }
        return config.toString();
    }

    /** Writes the config with the given members to the file the server answers from. */
    static void writeConfig(File file, String members) throws Exception {
        Files.write(file.toPath(), config(members).getBytes(StandardCharsets.UTF_8));
    }

    static StubServer startServer(String members) throws Exception {
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        writeConfig(file, members);
        return new StubServer(file).start(0);
    }

    /** A fresh app start: no SDK state left from an earlier test or start. */
    static void freshStart() {
        // Clears every static the SDK keeps across starts, then builds a new instance so callers
        // can register on it at once.
        Plotline.instance = null;
        Plotline.pendingEndpoint = null;
        Plotline.pendingActivityCallback = null;
        Plotline.getInstance();
    }

    static void init(Context context, String userId, StubServer server) {
        Plotline.init(context, "key", userId, server.endpoint());
        await(() -> Plotline.getInstance().getInitialized());
    }

    static HostActivity hostActivity() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; generous, as CI machines are busy. */
    static void await(BooleanSupplier condition) {
        // 20 s deadline, after which the check fails the test rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main looper between checks, so work posted to it can make the condition
            // true.
            pause(20);
        }
    }

    /** For checks that something does NOT happen: lets the looper and background work run for a while. */
    static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            try {
                // Sleeps no more than 20 ms per step, so a short pause is not overshot by much.
                Thread.sleep(Math.min(20, millis));
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // One last idle picks up work posted during the final sleep.
        idle();
    }

    /** Room refuses the main thread: database work runs on another. */
    static <T> T inBackground(Callable<T> work) {
        // A new thread per call, always shut down. get blocks until the work ends, and a failed
        // assertion inside comes back wrapped and is rethrown as AssertionError.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            thread.shutdown();
        }
    }

    /** A database read retried until it finds a row. */
    static <T> T awaitRow(Callable<T> read) {
        await(() -> inBackground(read) != null);
        // The read runs once more after the wait to return the row it found.
        return inBackground(read);
    }

    static <T> T find(View v, Class<T> type) {
        // Depth-first with the root included. The first match wins, and null means none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static TextView find(View v, String text) {
        // Matches the whole text exactly, not a substring.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static List<String> texts(View view) {
        if (view instanceof TextView) return Collections.singletonList(((TextView) view).getText().toString());
        List<String> all = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }
}
