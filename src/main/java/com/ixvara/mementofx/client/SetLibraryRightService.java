/*
 * Sends one library access right to the server on a JavaFX background thread and yields the right
 * the server returns. The library UUID is fixed per instance, while the right is set through
 * setRight or restart(right) before each run.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetLibraryRightService extends Service<LibraryRightModel3> {

    private String libUUID;
    private LibraryRightModel3 right;

    public SetLibraryRightService(String libUUID) {
        this.libUUID = libUUID;
    }

    public SetLibraryRightService setRight(LibraryRightModel3 right) {
        this.right = right;
        return this;
    }

    public void restart(LibraryRightModel3 right) {
        setRight(right);
        this.restart();
    }

    @Override
    protected Task<LibraryRightModel3> createTask() {
        return new Task<LibraryRightModel3>() {
            @Override
            protected LibraryRightModel3 call() throws Exception {
                // The task reads both fields when it runs, so the right last set before restart is
                // the one that is sent.
                return MementoAPI.GET.setRight(libUUID, right).getRight();
            }
        };
    }
}
