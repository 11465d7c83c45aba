/*
 * Runs a remote request that adds a user group by name on a background thread and yields the
 * created group model.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AddUserGroupService extends Service<UserGroupModel3> {
    private String groupName;

    /**
     * Stores the name before restarting, because the task created on restart reads the field when
     * it runs.
     */
    public void restart(String groupName) {
        this.groupName = groupName;
        restart();
    }

    @Override
    protected Task<UserGroupModel3> createTask() {
        return new Task<UserGroupModel3>() {
            @Override
            protected UserGroupModel3 call() throws Exception {
                return MementoAPI.GET.addUserGroup(groupName).getGroup();
            }
        };
    }
}
