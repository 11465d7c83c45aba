/*
 * Sends an edited access token to the server on a background thread and yields the token the
 * server returns. Callers use restart(token) so the field is set before a new task is created.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.AccessToken3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class EditAccessTokenService extends Service<AccessToken3> {

    private AccessToken3 token;

    @Override
    protected Task<AccessToken3> createTask() {
        return new Task<AccessToken3>() {
            @Override
            protected AccessToken3 call() throws Exception {
                return MementoAPI.GET.editAccessToken(token);
            }
        };
    }

    /**
     * The field is set before restart because the new task reads it when it runs; calling plain
     * restart() would send the last token again.
     */
    public void restart(AccessToken3 token) {
        this.token = token;
        restart();
    }
}
