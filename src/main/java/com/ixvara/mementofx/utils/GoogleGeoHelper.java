/*
 * Resolves the maps base URL and API key from settings, falling back to built-in defaults, and
 * feeds them into geocoding contexts so geocoding and map views use the same server and key.
 */
package com.ixvara.mementofx.utils;

import com.google.maps.GeoApiContext;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.library.EntriesMapView;

import org.apache.commons.lang3.StringUtils;

public class GoogleGeoHelper {

    /**
     * App property, or system property of the same name, with the base URL of the map script
     * ({@code /maps/api/js}) and the geocoder ({@code /maps/api/geocode/json}), e.g. the stand-in
     * in stubs/web-services; unset means Google's own.
     */
    private static final String URL_SETTING = "google_maps_url";
    /**
     * App property, or system property of the same name, with the maps API key; unset means the
     * built-in one.
     */
    private static final String KEY_SETTING = "google_maps_key";
    private static final String GOOGLE_MAPS_URL = "https://maps.googleapis.com";

    private static String setting(String name) {
        // A system property wins over the app property; missing in both gives an empty string,
        // which the callers treat as unset.
        return System.getProperty(name, MementoApp.app.getProperties().getProperty(name, ""));
    }

    /** Base URL of the map script and the geocoder, without a trailing slash. */
    public static String getMapsUrl() {
        // Only one trailing slash is stripped: "x/" becomes "x", but "x//" keeps one slash.
        String url = StringUtils.removeEnd(setting(URL_SETTING), "/");
        return url.isEmpty() ? GOOGLE_MAPS_URL : url;
    }

    public static String getApiKey() {
        String key = setting(KEY_SETTING);
        return key.isEmpty() ? EntriesMapView.GOOGLE_MAP_KEY : key;
    }

    /**
     * A geocoding context using the same API key and services as the map views.
     */
    public static GeoApiContext createGeoApiContext() {
        GeoApiContext.Builder builder = new GeoApiContext.Builder().apiKey(getApiKey());
        // The base URL is overridden only when a different server is configured, leaving the
        // library's default otherwise.
        if (!GOOGLE_MAPS_URL.equals(getMapsUrl())) {
            builder.baseUrlOverride(getMapsUrl());
        }
        return builder.build();
    }
}
