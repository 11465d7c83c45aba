/*
 * Sends one server command over OkHttp and turns the reply into a typed result. A subclass
 * supplies the command name, the parameters and a fresh result object, and may change the method
 * or the body. execute builds the URL, chooses between a query string and a body through
 * isHaveRequestBody, adds the session and agent headers, and makes one blocking call. The result
 * then receives the response code and the headers before setBody runs, so subclass parsing can
 * already rely on both.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server command, sent as an HTTP request to {server}/{command name}. The session id, when
 * there is one, goes in the "session" header. Without a request body the parameters form the
 * query string; with one they are sent as a JSON object, unless a subclass builds its own body.
 */
public abstract class MementoCommandWithAuthorizeBase<R extends MementoResultBase> {
    /**
     * Media type of every request body sent by execute.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * When null, execute sends no "session" header.
     */
    protected final String sessionId;

    public MementoCommandWithAuthorizeBase(String sessionId) {
        this.sessionId = sessionId;
    }

    public abstract String getCommandName();

    protected abstract R createResultInstance();

    public abstract Map<String, String> getCommandParams();

    /**
     * A subclass that overrides this must keep isHaveRequestBody consistent with it: OkHttp
     * refuses a GET with a body and a POST without one.
     */
    public String getRequestMethod() {
        return "POST";
    }

    /**
     * execute calls this twice, once for the query string and once for the body, so it must give
     * the same answer both times.
     */
    protected boolean isHaveRequestBody() {
        return true;
    }

    /**
     * Parameters {"a": "1"} become the body {"a":"1"}. Subclasses with structured bodies override
     * this instead.
     */
    protected String getRequestBody() {
        return new JSONObject(getCommandParams()).toString();
    }

    /**
     * Sends the request and builds the result: response code, headers, then the body when the
     * server declares it JSON and the result wants it for this code.
     */
    public R execute(OkHttpClient client, String serverUrl) throws IOException, JSONException {
        HttpUrl.Builder url = HttpUrl.get(serverUrl + "/" + getCommandName()).newBuilder();
        if (!isHaveRequestBody()) {
            // OkHttp percent-encodes each name and value. Parameters go into the URL only when no
            // body is sent.
            getCommandParams().forEach(url::addQueryParameter);
        }
        Request.Builder request = new Request.Builder().url(url.build())
                .method(getRequestMethod(), isHaveRequestBody() ? RequestBody.create(getRequestBody(), JSON) : null);
        if (sessionId != null) {
            request.header("session", sessionId);
        }
        // The client version travels in the agent; the server answers 505 to clients too old.
        String agent = System.getProperty("http.agent");
        if (agent != null) {
            request.header("User-Agent", agent);
        }

        // The response is closed on leaving the block, so the body must be read inside it, as the
        // code below does.
        try (Response response = client.newCall(request.build()).execute()) {
            R result = createResultInstance();
            result.setResponseCode(response.code());
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                // With repeated header names, OkHttp's header(name) gives the last value.
                // Lower-casing lets callers look up names in one form whatever case the server
                // used.
                headers.put(name.toLowerCase(Locale.ROOT), response.header(name));
            }
            result.setHeaders(headers);

            ResponseBody body = response.body();
            // Only a declared JSON subtype is parsed: "application/json; charset=utf-8" passes,
            // while "text/plain" leaves the result with no body and a null error code.
            if (body != null && body.contentType() != null && "json".equals(body.contentType().subtype())
                    && result.haveResponseBody(response.code())) {
                String text = body.string();
                // An empty body is skipped, because new JSONObject("") would throw.
                if (!text.isEmpty()) {
                    // Malformed JSON throws JSONException out of execute, after the code and
                    // headers are already set.
                    result.setBody(new JSONObject(text));
                }
            }
            return result;
        }
    }
}
