/*
 * Boots the application for tests the way its launcher would, sharing one instance across all
 * tests in the JVM. start runs MementoApp.init and starts the JavaFX toolkit. database also calls
 * the app's start on a new stage and waits for the login view. fx runs work on the FX thread and
 * hands the result back to the test thread. The static flags are guarded by synchronized, so
 * repeated calls reuse what is already running.
 */
package com.ixvara.mementofx;

import com.ixvara.mementofx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/**
 * Starts what the program starts before its first window: the application object with its
 * properties, user config and event bus (in the test home that surefire sets), and the toolkit.
 */
public final class TestApp {

    /**
     * Set only once the login view has shown, so a start that throws is tried again by the next
     * call.
     */
    private static boolean databaseOpen;
    /**
     * Remains null if no new window other than the main stage appeared during start.
     */
    private static Stage splash;

    private TestApp() {
    }

    public static synchronized MementoApp start() throws Exception {
        // A non-null MementoApp.app means init has already run, so later calls return the existing
        // app.
        if (MementoApp.app == null) {
            // Each run starts with an empty data folder in the test home (not in a real home).
            if (System.getProperty("user.home").endsWith("test-home")) {
                // Clears the data folder only when user.home ends with test-home.
                FileUtils.deleteDirectory(SystemUtils.getAppDir());
            }
            new MementoApp().init();
            try {
                // Platform.startup throws IllegalStateException if the toolkit is already running;
                // that case is ignored.
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // started by an earlier test
            }
            // With implicit exit on, closing the last window would end the FX runtime and later
            // tests could not show windows.
            Platform.setImplicitExit(false);
        }
        return MementoApp.app;
    }

    /**
     * The application started once as the user starts it (MementoApp.start on a stage): the splash
     * runs InitAppService, which opens the database, then the main window shows the login view.
     */
    public static synchronized MementoApp database() throws Exception {
        start();
        if (!databaseOpen) {
            splash = fx(() -> {
                // Snapshot of the open windows taken before start, so the splash is the one new
                // window that is not the main stage.
                List<Window> before = new ArrayList<>(Window.getWindows());
                MementoApp.app.start(new Stage());
                return (Stage) Window.getWindows().stream()
                        .filter(w -> !before.contains(w) && w != MementoApp.app.getMainStage()).findFirst().orElse(null);
            });
            // Deadline of 30 seconds. The wait polls every 50 ms from the test thread, with each
            // check run on the FX thread.
            long end = System.currentTimeMillis() + 30_000;
            while (!fx(() -> MementoApp.app.getMainStage().getScene() != null
                    && MementoApp.app.getMainStage().getScene().getRoot().lookup("#userField") != null)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the login view did not show");
                }
                Thread.sleep(50);
            }
            databaseOpen = true;
        }
        return MementoApp.app;
    }

    /** The window the program showed first, while it opened the database. */
    public static Stage splash() {
        return splash;
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Must not be called on the FX thread: the queued call could not run while get blocks that
        // thread, so it would end in a timeout. Failures complete the future exceptionally, and
        // get rethrows them wrapped in ExecutionException.
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
