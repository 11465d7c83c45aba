/*
 * Carries an HTTP response into Rhino scripts. The creator passes the status code and body to the
 * constructor and may chain setHeaders, and scripts then read code, body and headers as
 * properties. Each access to headers turns the Java map into a fresh script object whose values
 * are ScriptableList arrays.
 */
package com.ixvara.droidbase.script.js;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Response of a script HTTP request. Scripts read code, body and headers; each header name maps
 * to an array of its values.
 */
public class JsHttpResult extends ScriptableObject {
    private int code;
    private String body;
    /**
     * Starts as an immutable empty map, so reading headers gives an empty object when setHeaders
     * is never called.
     */
    private Map<String, List<String>> headers = Collections.emptyMap();

    public JsHttpResult() {
    }

    public JsHttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public JsHttpResult setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public String getClassName() {
        return "JsHttpResult";
    }

    @JSGetter("code")
    public int getCode() {
        return code;
    }

    @JSGetter("body")
    public String getBody() {
        return body;
    }

    /**
     * Built on each read from the Java map, in the scope of this object.
     */
    @JSGetter("headers")
    public Scriptable getHeaders() {
        Scriptable scope = ScriptableObject.getTopLevelScope(this);
        // Needs a Context entered on the current thread, as there is during script execution;
        // otherwise getCurrentContext gives null.
        Scriptable result = Context.getCurrentContext().newObject(scope);
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // A "Set-Cookie" header with two values becomes a two-element array, so scripts read
            // headers["Set-Cookie"][0].
            ScriptableObject.putProperty(result, e.getKey(), new ScriptableList(scope, e.getValue()));
        }
        return result;
    }
}
