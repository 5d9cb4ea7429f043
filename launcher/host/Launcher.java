package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts MainActivity under Robolectric (the Android host) and plays the UI's part from standard
 * input; see README. The flag --pilot starts the pilot build.
 */
public final class Launcher {
    public static void main(String[] args) {
        boolean pilot = args.length > 0 && args[0].equals("--pilot");
        Result result = new JUnitCore().run(Request.method(pilot ? PilotSession.class : AppSession.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
