/*
 * Runs after the whole JUnit test plan has finished. If MementoApp.app is set, it asks the JavaFX
 * toolkit to exit and waits for the FX application thread to end, so the toolkit is already down
 * when the JVM exits.
 */
package com.ixvara.mementofx;

import javafx.application.Platform;

import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestPlan;

/**
 * Stops the JavaFX toolkit once all tests have run, before the test JVM exits: a web view's
 * native side can abort the JVM when it is torn down at exit while the toolkit still runs.
 */
public class ToolkitShutdown implements TestExecutionListener {

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        if (MementoApp.app == null) {
            return;
        }
        Platform.exit();
        // Platform.exit only requests the stop. Each thread with the FX thread's name is joined
        // for up to 10 seconds, so the listener does not return while the toolkit still runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("JavaFX Application Thread".equals(thread.getName())) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the code that runs after this listener,
                    // instead of discarding it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
