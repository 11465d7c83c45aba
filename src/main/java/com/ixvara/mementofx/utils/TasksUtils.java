/*
 * Runs a supplier inside a JavaFX Task and passes its result to a consumer on success.
 */
package com.ixvara.mementofx.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class TasksUtils {

    public static <T> void runLater(Supplier<T> task, Consumer<T> result) {
        // Defers the whole task, supplier included, to the FX application thread.
        Platform.runLater(() -> {
            run(task, result);
        });
    }

    public static <T> void run(Supplier<T> task, Consumer<T> result) {
        // The task runs on the calling thread; if the supplier throws, the consumer is not called.
        new Task<T>() {

            @Override
            protected T call() throws Exception {
                return task.get();
            }

            @Override
            protected void succeeded() {
                result.accept(getValue());
            }
        }.run();
    }

}
