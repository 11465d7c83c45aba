/*
 * Replaces a user's group ids on the server in the background, then stores the same ids on the
 * local user object and returns it. restart(user, groups) sets both fields before restarting, so
 * the new task reads them.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import java.util.ArrayList;
import java.util.Collection;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetUserGroupsService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {

    private MementoGetSlaveUsersCommand.SlaveUser user;
    private Collection<Long> groups;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, Collection<Long> groups) {
        this.user = user;
        this.groups = groups;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setUserGroups(user.getLogin(), groups);
                // The ids are copied into a new list, so later changes to the caller's collection
                // do not reach the user object.
                user.setGroups(new ArrayList<>(groups));
                return user;
            }
        };
    }
}
