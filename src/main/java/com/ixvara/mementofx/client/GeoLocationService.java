/*
 * Fetches the caller's public IP address and coordinates as JSON from an external geolocation
 * endpoint and maps them into a GeoLocationResult. The request retries with exponential back-off
 * both on unsuccessful responses and on IO errors. When the final response has no success status,
 * the task yields null instead of throwing.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GeoLocationService extends Service<GeoLocationService.GeoLocationResult> {

    /**
     * Gson fills these fields by their serialized names, so the "longitude" key goes into lng and
     * "latitude" into lat; a key missing from the JSON leaves its double at 0.
     */
    public static class GeoLocationResult {

        @SerializedName("ip")
        String ip;

        @SerializedName("longitude")
        double lng;

        @SerializedName("latitude")
        double lat;

        public String getIp() {
            return ip;
        }

        public double getLng() {
            return lng;
        }

        public double getLat() {
            return lat;
        }
    }

    /**
     * One transport is shared by all runs, and each task builds a new request factory from it.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    @Override
    protected Task<GeoLocationResult> createTask() {
        return new Task<GeoLocationResult>() {
            @Override
            protected GeoLocationResult call() throws Exception {
                HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
                HttpRequest request = requestFactory.buildGetRequest(new GenericUrl("http://freegeoip.net/json/"));
                request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(
                        new ExponentialBackOff()));
                request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
                // Three retries allow up to four attempts in all, with the back-off handlers
                // waiting longer between each one.
                request.setNumberOfRetries(3);
                request.setParser(new JsonObjectParser(new GsonFactory()));

                HttpResponse result = request.execute();
                if (result.isSuccessStatusCode()) {
                    // The body is read as a string and decoded by a new Gson into the result
                    // class.
                    return new Gson().fromJson(result.parseAsString(), GeoLocationResult.class);
                }
                return null;
            }
        };
    }
}
