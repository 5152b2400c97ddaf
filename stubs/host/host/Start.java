package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README: mvn -q test-compile exec:exec@start): runs {@link StartRun} under
 * Robolectric, which starts the agent the manifest names against the stand-in server, launches its
 * launcher activity and prints the texts it shows.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
