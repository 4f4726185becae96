/*
 * Entry point that runs ExampleApp through JUnitCore and prints each failure's message and stack
 * trace. The process exits with status 0 if the run succeeded and 1 otherwise.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example app. The library needs Android, so ExampleApp runs under Robolectric, started
 * here through JUnitCore; the process exits with the app's result.
 */
public class Main {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Example failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
