/* Stand-in in stubs/: the start; boots the launcher on a Robolectric device with Chrome's stand-in and prints what Chrome received. */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Usage: host.Start --account NAME --auth-code CODE [--managed]
 *                   [--app PACKAGE/ACTIVITY=LABEL ...]
 *                   [--before STEP[:ARGS] ...] [--do STEP[:ARGS] ...]   (see {@link Steps})
 * Robolectric runs the Android side inside its own sandbox, which JUnit starts: the arguments
 * travel to {@link StartRun} through a system property.
 */
public final class Start {
    static final String ARGS_PROPERTY = "host.start.args";

    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
