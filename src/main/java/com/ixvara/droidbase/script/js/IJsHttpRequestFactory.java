/*
 * Lets script code issue GET, JSON POST and multipart form requests. Each call returns a
 * JsHttpResult holding the status code, body and headers, or throws IOException.
 */
package com.ixvara.droidbase.script.js;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP requests made on behalf of scripts. Each call blocks until the response has been read.
 */
public interface IJsHttpRequestFactory {
    JsHttpResult get(String url, Map headers) throws IOException;

    /**
     * Sends data as a JSON body.
     */
    JsHttpResult post(String url, String data, Map headers) throws IOException;

    /**
     * Sends a multipart form. Values starting with "file:" are uploaded as files.
     */
    JsHttpResult form(String url, Map<String, String> parts) throws IOException;
}
