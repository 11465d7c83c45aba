/*
 * Registers a new account through the remote API on a background thread, using values stored
 * beforehand by set.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CreateAccountService extends Service<Void> {
    private String email;
    private String username;
    private String pass;
    private boolean slave;
    private String fullName;

    /**
     * Must be called before start or restart, because the task reads these fields when it runs,
     * and returns this for chaining. Note that the parameter order (username, pass, email) differs
     * from the field order.
     */
    public CreateAccountService set(String username, String pass, String email, boolean slave, String fullName) {
        this.email = email;
        this.pass = pass;
        this.username = username;
        this.slave = slave;
        this.fullName = fullName;
        return this;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // A failed registration surfaces as an exception that fails the task; success
                // returns null because the result type is Void.
                MementoAPI.GET.register(username, pass, email, slave, fullName);
                return null;
            }
        };
    }
}
