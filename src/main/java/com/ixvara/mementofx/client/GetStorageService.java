/*
 * Fetches storage information from the server in the background and, when that succeeds, posts an
 * UpdateStorageEvent built from the user storage part of the result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetStorageCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.UpdateStorageEvent;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetStorageService extends Service<MementoGetStorageCommand3.GetStorageResult> {

    @Override
    protected Task<MementoGetStorageCommand3.GetStorageResult> createTask() {
        return new Task<MementoGetStorageCommand3.GetStorageResult>() {
            @Override
            protected MementoGetStorageCommand3.GetStorageResult call() throws Exception {
                return MementoAPI.GET.getStorage();
            }
        };
    }

    /**
     * JavaFX calls succeeded on the application thread only after the task finishes without error,
     * so nothing is posted on failure or cancellation.
     */
    @Override
    protected void succeeded() {
        MementoApp.postEvent(new UpdateStorageEvent(getValue().getUserStorage()));
    }
}
