/*
 * Changes a slave user's status on the server in the background, then copies it into the local
 * user object and returns that same object. restart(user, status) stores both values first, so the
 * new task reads the latest pair.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetSlaveUserStatusService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {

    private MementoGetSlaveUsersCommand.SlaveUser user;
    private boolean status;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, boolean status) {
        this.user = user;
        this.status = status;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setSlaveUserStatus(user.getLogin(), status);
                // The local deleted flag changes only after the server call returns without
                // throwing, so a failed call leaves the object as it was.
                user.setDeleted(status);
                return user;
            }
        };
    }
}
