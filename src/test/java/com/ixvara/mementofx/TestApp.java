package com.ixvara.mementofx;

import com.ixvara.mementofx.db.Database;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts what the program starts before its first window: the application object with its
 * properties, user config and event bus (in the test home that surefire sets), and the toolkit.
 */
public final class TestApp {

    private static boolean databaseOpen;

    private TestApp() {
    }

    public static synchronized MementoApp start() throws Exception {
        if (MementoApp.app == null) {
            new MementoApp().init();
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // started by an earlier test
            }
            Platform.setImplicitExit(false);
        }
        return MementoApp.app;
    }

    /** The application and its database, opened once as InitAppService opens it. */
    public static synchronized MementoApp database() throws Exception {
        start();
        if (!databaseOpen) {
            Database.DB.init();
            databaseOpen = true;
        }
        return MementoApp.app;
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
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
