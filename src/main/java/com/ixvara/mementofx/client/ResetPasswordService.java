/*
 * Sends a password reset request for one email address on a background task, so a failure ends the
 * service in its failed state.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Asks the server to send a password reset mail. A 404 failure means no account has the email.
 */
public class ResetPasswordService extends Service<Void> {
    /**
     * Null until setEmail is called, and it is sent as it stands.
     */
    private String email;

    /**
     * Read when the task runs; returns this, so calls can chain.
     */
    public ResetPasswordService setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Any exception thrown here fails the task, which is where a 404 surfaces.
                MementoAPI.GET.resetPassword(email);
                return null;
            }
        };
    }
}
