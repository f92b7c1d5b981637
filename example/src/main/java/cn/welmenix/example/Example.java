/*
 * Runs in one of two roles, chosen by whether the example.args property is set. Without the
 * property, main checks the arguments. It then starts a child java with that property, the class
 * path extended by the monitor.jar property, and preinstrumented jars turned off, and exits with
 * the child's status. With the property, main runs HostedRun under JUnitCore, prints each
 * failure's trace, and exits with 0 or 1. A usage error exits with 2 before any child starts.
 */
package cn.welmenix.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the parts as the SDK's host would, with Robolectric as the Android host: checks the
 * arguments, then runs {@link HostedRun} with JUnitCore in a forked java with the same class path.
 */
public class Example {

  /**
   * Carries all arguments into the child, joined by newlines. HostedRun splits them on newlines
   * again, so an argument must hold no newline to come back whole.
   */
  static final String ARGS = "example.args";

  public static void main(String[] args) throws Exception {
    String hosted = System.getProperty(ARGS);
    if (hosted != null) {
      Result result = new JUnitCore().run(Request.aClass(HostedRun.class));
      for (Failure failure : result.getFailures()) {
        System.out.println("failed: " + failure.getTrace());
      }
      System.exit(result.wasSuccessful() ? 0 : 1);
    }
    // Needs a maker, a folder that exists and at least one file name. For example, two arguments
    // exit with 2.
    if (args.length < 3 || !new File(args[1]).isDirectory()) {
      System.err.println("usage: Example <device maker> <folder of sound files> <file name> [<file name> ...]");
      System.exit(2);
    }
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("monitor.jar"),
        "-Drobolectric.usePreinstrumentedJars=false",
        "-D" + ARGS + "=" + String.join("\n", args),
        Example.class.getName()));
    // inheritIO sends the child's output to this console, and waitFor blocks until the child ends.
    System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
  }
}
