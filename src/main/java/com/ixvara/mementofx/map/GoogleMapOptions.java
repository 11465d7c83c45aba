/*
 * Map options that start with the full-screen control turned off; the other options are set
 * through the inherited setters.
 */
package com.ixvara.mementofx.map;

import com.lynden.gmapsfx.javascript.object.MapOptions;

/**
 * Map options for maps shown inside a WebView. The full-screen button is turned off, because the
 * WebView cannot switch a page element to full screen.
 */
public class GoogleMapOptions extends MapOptions {

    public GoogleMapOptions() {
        setProperty("fullscreenControl", Boolean.FALSE);
    }
}
