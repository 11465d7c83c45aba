/*
 * Background service that sends a request assigning one library to a group on the server and
 * returns the server's result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetLibraryGroupService extends Service<MementoResultBase> {
    private LibraryDescriptor3 library;
    private LibrariesGroupModel3 group;

    public SetLibraryGroupService(LibraryDescriptor3 library, LibrariesGroupModel3 group){
        this.library = library;
        this.group = group;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                // A null group sends a null group id; otherwise the group's id is boxed into a
                // Long and sent with the library's UUID.
                return MementoAPI.GET.setLibraryGroup(library.mModel.mUUID, group != null ? Long.valueOf(group.getId()) : null);
            }
        };
    }
}
