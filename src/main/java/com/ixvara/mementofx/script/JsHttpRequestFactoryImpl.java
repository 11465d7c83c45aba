/*
 * Lets scripts make blocking HTTP calls through a shared OkHttp client. GET, JSON POST and
 * multipart form POST each build a request carrying the configured User-Agent and execute it
 * synchronously on the calling thread. The status code, full body text and header values are then
 * wrapped in a JsHttpResult.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.IJsHttpRequestFactory;
import com.ixvara.droidbase.script.js.JsHttpResult;
import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class JsHttpRequestFactoryImpl implements IJsHttpRequestFactory {
    private OkHttpClient client = HttpClientHelper.okClient;
    private String userAgent;

    public JsHttpRequestFactoryImpl(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public JsHttpResult get(String url, Map headers) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .header("User-Agent", userAgent)
                .url(url);
        // header() set the User-Agent, while setHeaders uses addHeader, so a script-supplied
        // User-Agent is added as a second value instead of replacing it.
        setHeaders(requestBuilder, headers);
        Request request = requestBuilder.build();

        // execute() blocks the caller until the response headers arrive.
        Response response = client.newCall(request).execute();

        return createJSResponse(response);
    }

    private JsHttpResult createJSResponse(Response response) throws IOException {
        // string() reads the whole body into memory as text before the result is built.
        return new JsHttpResult(response.code(), response.body().string())
                .setHeaders(getHeadersMap(response.headers()));
    }

    /**
     * Keys and values are stringified with toString, so any map from a script works, provided no
     * value is null.
     */
    private void setHeaders(Request.Builder rb, Map headers) {
        for (Object k : headers.keySet()) {
            rb.addHeader(k.toString(), headers.get(k).toString());
        }
    }

    @NotNull
    private Map<String, List<String>> getHeadersMap(Headers responseHeaders) {
        Map<String, List<String>> headersMap = new HashMap<>();
        // names() yields each distinct name once, and values() gathers its repeats. For example,
        // two Set-Cookie headers become one key with a two-element list.
        for (String name : responseHeaders.names()) {
            headersMap.put(name, responseHeaders.values(name));
        }
        return headersMap;
    }

    @Override
    public JsHttpResult post(String url, String data, Map headers) throws IOException {
        // The body is always labelled JSON in UTF-8, whatever the data string actually contains.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);

        Request.Builder requestBuilder = new Request.Builder()
                .header("User-Agent", userAgent)
                .post(body)
                .url(url);
        setHeaders(requestBuilder, headers);
        Request request = requestBuilder.build();

        Response response = client.newCall(request).execute();

        return createJSResponse(response);
    }

    @Override
    public JsHttpResult form(String url, Map<String, String> parts) throws IOException {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (Map.Entry<String, String> e : parts.entrySet()) {
            // A value starting with "file:" is parsed as a file URI, and its path is uploaded as a
            // file part named after the file. A missing file is skipped without error, and if the
            // content type can't be probed, the part gets no media type. Any other value becomes a
            // plain text field.
            if (e.getValue().startsWith("file:")) {
                File file = new File(URI.create(e.getValue()).getPath());
                if (file.exists()) {
                    String contentType = Files.probeContentType(file.toPath());
                    requestBuilder.addFormDataPart(e.getKey(), file.getName(),
                            RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, file));
                }
            } else {
                requestBuilder.addFormDataPart(e.getKey(), e.getValue());
            }
        }

        Request request = new Request.Builder().url(url).header("User-Agent", userAgent)
                .post(requestBuilder.build()).build();

        Response response = client.newCall(request).execute();

        // Unlike get and post, this path takes headers from toMultimap instead of getHeadersMap.
        return new JsHttpResult(response.code(), response.body().string())
                .setHeaders(response.headers().toMultimap());
    }
}
