/*
 * Builds the login request. getCommandName and getCommandParams supply the command path and its
 * form values, and createResultInstance supplies AuthorizeResult as this command's result type.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.AuthorizeResult;

import java.util.HashMap;
import java.util.Map;

/**
 * POST to "auth" with login and password and no session. A password starting with
 * GOOGLE_SIGN_IN_MARK carries a Google id token after the mark instead of a password.
 */
public class MementoAuthorizeCommand extends MementoCommandWithAuthorizeBase<AuthorizeResult> {
    public static final String GOOGLE_SIGN_IN_MARK = "#google_sign_in#";

    private final String login;
    private final String pass;

    public MementoAuthorizeCommand(String login, String pass) {
        super(null);
        this.login = login;
        this.pass = pass;
    }

    @Override
    public String getCommandName() {
        return "auth";
    }

    @Override
    public Map<String, String> getCommandParams() {
        // A new map is built on every call, and both values are sent as given, including the
        // Google sign-in mark prefix when it is present.
        Map<String, String> params = new HashMap<>();
        params.put("login", login);
        params.put("pass", pass);
        return params;
    }

    @Override
    protected AuthorizeResult createResultInstance() {
        return new AuthorizeResult();
    }
}
