/*
 * Sends the user's full name and avatar from the dialog's settings to the server on a background
 * Task. On success it stores the returned profile under the current user name in the local
 * userProfiles map and commits the database.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetAccountSettingsService extends Service<UserProfileModel3> {
    AccountSettingsDialog.AccountSettings settings;

    public SetAccountSettingsService(AccountSettingsDialog.AccountSettings settings) {
        this.settings = settings;

        // This handler runs on the FX thread after the task succeeds; getValue() is the profile
        // the server returned.
        setOnSucceeded(event -> {
            Database.DB.userProfiles().put(MementoAPI.GET.getUserName(), getValue());
            Database.DB.commit();
        });
    }

    @Override
    protected Task<UserProfileModel3> createTask() {
        return new Task<UserProfileModel3>() {
            @Override
            protected UserProfileModel3 call() throws Exception {
                // Both the request and the stored profile use the user name that MementoAPI.GET
                // currently holds.
                return MementoAPI.GET.setUserPersonalInfo(MementoAPI.GET.getUserName(), settings.getFullName(), settings.getAvatar());
            }
        };
    }
}
