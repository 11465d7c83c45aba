/*
 * Adds to the map library's bounds a count of extend calls and a center query that runs in the
 * page's JavaScript.
 */
package com.ixvara.mementofx.map;

import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;

/**
 * Map bounds that also count how many points were added and can give their center. Like every
 * map object it must be created after the owning map view's restoreScriptEngine().
 */
public class GoogleLatLongBounds extends LatLongBounds {

    private int countPoints = 0;

    @Override
    public void extend(LatLong latLong) {
        super.extend(latLong);
        // Every call is counted, repeated points included, so this is not a count of distinct
        // points.
        countPoints++;
    }

    public int getCountPoints() {
        return countPoints;
    }

    public LatLong getCenter() {
        // Asks the bounds object in the page for its center.
        return invokeJavascriptReturnValue("getCenter", LatLong.class);
    }
}
