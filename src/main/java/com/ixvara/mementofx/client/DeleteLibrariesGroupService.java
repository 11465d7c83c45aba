/*
 * Deletes a library group by id through the remote API on a background thread and returns the
 * server's result unchanged, making no change to the local database.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeleteLibrariesGroupService extends Service<MementoResultBase> {
    private long groupId;

    public DeleteLibrariesGroupService(long groupId) {
        this.groupId = groupId;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.deleteLibrariesGroup(groupId);
            }
        };
    }
}
