/*
 * Runs any remote call as a JavaFX service on a background thread, returning whatever result
 * object the supplied callback produces. Any exception the callback throws fails the task, and
 * each start or restart calls the callback again.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CloudCommandService<T extends MementoResultBase> extends Service<T> {

    public CloudCommandService(SafeSupplier<T> supplier) {
        this.supplier = supplier;
    }

    private SafeSupplier<T> supplier;

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                return supplier.get();
            }
        };
    }

    /**
     * Unlike java.util.function.Supplier, get may throw checked exceptions.
     */
    @FunctionalInterface
    public interface SafeSupplier<T> {
        T get() throws Exception;
    }
}
