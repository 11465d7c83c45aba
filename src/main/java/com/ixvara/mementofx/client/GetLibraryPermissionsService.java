/*
 * Fetches the per-user rights of the library given at construction, using the same getRights call
 * other services use for descriptors, and yields only its list of user rights.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetLibraryPermissionsService extends Service<List<LibraryRightModel3>> {

    private String libUUID;

    public GetLibraryPermissionsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<LibraryRightModel3>> createTask() {
        return new Task<List<LibraryRightModel3>>() {
            @Override
            protected List<LibraryRightModel3> call() throws Exception {
                return MementoAPI.GET.getRights(libUUID).getUserRights();
            }
        };
    }
}
