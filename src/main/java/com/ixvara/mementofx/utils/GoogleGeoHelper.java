package com.ixvara.mementofx.utils;

import com.google.maps.GeoApiContext;
import com.ixvara.mementofx.controllers.library.EntriesMapView;

public class GoogleGeoHelper {

    /**
     * A geocoding context using the same API key as the map views.
     */
    public static GeoApiContext createGeoApiContext() {
        return new GeoApiContext.Builder()
                .apiKey(EntriesMapView.GOOGLE_MAP_KEY)
                .build();
    }
}
