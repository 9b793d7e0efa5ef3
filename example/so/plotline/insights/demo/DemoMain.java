package so.plotline.insights.demo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README example: runs DemoScenario (the host app under Robolectric) through JUnit, then exits. */
public class DemoMain {
    public static void main(String[] args) {
        // Runs the scenario in this process; failures come back in the result instead of being
        // thrown.
        Result result = new JUnitCore().run(DemoScenario.class);
        for (Failure f : result.getFailures()) {
            // Full traces go to stderr, so stdout keeps only the one-line summary.
            System.err.println(f.getTrace());
        }
        System.out.println("[demo] ok=" + result.wasSuccessful() + " in " + result.getRunTime() + " ms");
        // Robolectric's "SDK 35 Main Thread" and Room's arch_disk_io threads are non-daemon
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
