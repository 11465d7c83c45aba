/*
 * GoogleMapView set up with the default locale's language and the configured API key. After each
 * successful page load it passes the maps URL setting to the page. restoreScriptEngine points the
 * map library's shared script engine back at this view's engine.
 */
package com.ixvara.mementofx.map;

import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.JavascriptRuntime;

import java.util.Locale;

import javafx.concurrent.Worker;

import netscape.javascript.JSObject;

/**
 * A map view loaded with the application's API key and the user's language.
 * <p>
 * Its page is html/maps.html next to this class (the map library looks the page up beside the
 * view's own class): it loads the map script from the maps URL setting (GoogleGeoHelper), which
 * it is given here once it has loaded.
 * <p>
 * The map library keeps one global script engine, set to the engine of the map view created
 * last. Where several map views exist, call restoreScriptEngine() before creating or changing
 * map objects of this view.
 */
public class MyGoogleMapView extends GoogleMapView {

    public MyGoogleMapView() {
        super(Locale.getDefault().getLanguage(), GoogleGeoHelper.getApiKey());
        // The listener runs on every successful load, so a reloaded page gets the URL again as the
        // global mapsUrl on window.
        webengine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                ((JSObject) webengine.executeScript("window")).setMember("mapsUrl", GoogleGeoHelper.getMapsUrl());
            }
        });
    }

    public void restoreScriptEngine() {
        JavascriptRuntime.setDefaultWebEngine(webengine);
    }
}
