/*
 * Deletes a library on the server by UUID in the background and deletes it from the local database
 * as well, but only when the server answers with code 200.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeleteLibraryService extends Service<MementoResultBase3> {

    private String libUUID;

    public DeleteLibraryService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<MementoResultBase3> createTask() {
        return new Task<MementoResultBase3>() {
            @Override
            protected MementoResultBase3 call() throws Exception {
                MementoResultBase3 res = MementoAPI.GET.deleteLibrary(libUUID);
                // Any other code keeps the local library and still returns the result, so the
                // caller can inspect the failure.
                if (res.getResponseCode() == 200) {
                    Database.DB.deleteLibrary(libUUID);
                }
                return res;
            }
        };
    }
}
