/*
 * Fetches the current user's cloud library list from the server on a background thread and returns
 * the result unchanged. It holds no state, so each start or restart issues a fresh request.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateLibraryListService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {

    @Override
    protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
        return new Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>() {
            @Override
            protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                return MementoAPI.GET.getCloudLibraries();
            }
        };
    }
}
