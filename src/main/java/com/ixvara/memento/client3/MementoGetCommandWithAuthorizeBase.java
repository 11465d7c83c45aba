/*
 * Base for GET commands. It turns off the request body together with the method, so OkHttp accepts
 * the request, and it supplies no parameters, so the URL is the server plus the command name.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request to the command name with no body and no parameters.
 */
public abstract class MementoGetCommandWithAuthorizeBase<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {

    public MementoGetCommandWithAuthorizeBase(String sessionId) {
        super(sessionId);
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public Map<String, String> getCommandParams() {
        // Returns a new empty map on each call. Any entries a subclass adds would become query
        // parameters.
        return new HashMap<>();
    }
}
