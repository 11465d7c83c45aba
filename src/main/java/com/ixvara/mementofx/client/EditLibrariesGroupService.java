/*
 * Updates a libraries group's title by id on the server in the background and yields the group
 * from the response; title and id are fixed at construction, so every run sends the same values.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class EditLibrariesGroupService extends Service<LibrariesGroupModel3> {

    private String title;
    private Long id;

    public EditLibrariesGroupService(String title, Long id) {
        this.title = title;
        this.id = id;
    }

    @Override
    protected Task<LibrariesGroupModel3> createTask() {
        return new Task<LibrariesGroupModel3>() {
            @Override
            protected LibrariesGroupModel3 call() throws Exception {
                return MementoAPI.GET.editLibrariesGroup(id, title).getGroup();
            }
        };
    }
}
