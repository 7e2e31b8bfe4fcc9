package com.Cyvarel.android.uc;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program: runs {@link RunApp} (the host's part, under Robolectric) in this JVM.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (missing("com.Cyvarel.android.uc.BrandApp") | missing("com.oblezo.android.ucdc.app.activities.BSStartActivity")) {
            System.exit(2);
        }
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Says which class of the start is not in the build yet, and what pom.xml's exclude list says it waits on. */
    private static boolean missing(String className) throws Exception {
        try {
            Class.forName(className, false, Launcher.class.getClassLoader());
            return false;
        } catch (ClassNotFoundException e) {
            String file = className.replace('.', '/') + ".java";
            System.out.println("Cannot start yet: " + className + " is not in the build.");
            for (String line : Files.readAllLines(Paths.get("pom.xml"))) {
                if (line.contains("<exclude>" + file + "</exclude>")) {
                    System.out.println("  pom.xml: " + line.trim());
                }
            }
            return true;
        }
    }
}
