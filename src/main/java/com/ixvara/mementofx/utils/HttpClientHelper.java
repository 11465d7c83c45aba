/*
 * Holds one OkHttp client and one google-http-client transport for the whole program; both are
 * created when the class loads and reused by every caller.
 */
package com.ixvara.mementofx.utils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

/**
 * Shared HTTP clients. Both follow the proxy that MementoClientSettings puts into the JVM system
 * properties and the java.net.Authenticator it installs.
 */
public class HttpClientHelper {

    /**
     * The proxy authenticator asks java.net.Authenticator for credentials when a proxy answers
     * 407.
     */
    public static final OkHttpClient okClient = new OkHttpClient.Builder()
            .proxyAuthenticator(Authenticator.JAVA_NET_AUTHENTICATOR)
            .build();

    private static final NetHttpTransport transport = new NetHttpTransport();

    /**
     * A plain GET. Error statuses are returned, not thrown, so callers check the status code.
     */
    public static HttpResponse get(String url) throws IOException {
        // Each call builds a new request factory on the shared transport.
        return transport.createRequestFactory()
                .buildGetRequest(new GenericUrl(url))
                .setThrowExceptionOnExecuteError(false)
                .execute();
    }
}
