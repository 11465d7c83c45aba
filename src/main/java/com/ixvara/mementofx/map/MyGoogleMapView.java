package com.ixvara.mementofx.map;

import com.ixvara.mementofx.controllers.library.EntriesMapView;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.JavascriptRuntime;

import java.util.Locale;

/**
 * A map view loaded with the application's API key and the user's language.
 * <p>
 * The map library keeps one global script engine, set to the engine of the map view created
 * last. Where several map views exist, call restoreScriptEngine() before creating or changing
 * map objects of this view.
 */
public class MyGoogleMapView extends GoogleMapView {

    public MyGoogleMapView() {
        super(Locale.getDefault().getLanguage(), EntriesMapView.GOOGLE_MAP_KEY);
    }

    public void restoreScriptEngine() {
        JavascriptRuntime.setDefaultWebEngine(webengine);
    }
}
