/*
 * Exposes a map-field location to Rhino scripts as a read-only object. lat, lng and address are
 * set in the constructor, and setNext links locations into a singly linked chain that scripts walk
 * through next().
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * A location of a map field as scripts see it. Several locations form a chain walked with
 * next(), which gives null after the last one.
 */
public class JSGeolocations extends ScriptableObject {
    private double lat;
    private double lng;
    private String address;
    private JSGeolocations next;

    /**
     * A no-argument constructor lets Rhino's defineClass build instances; such an instance has
     * coordinates 0, 0 and a null address.
     */
    public JSGeolocations() {
    }

    public JSGeolocations(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public void setNext(JSGeolocations next) {
        this.next = next;
    }

    @Override
    public String getClassName() {
        return "JSGeolocations";
    }

    @JSFunction
    public double lat() {
        return lat;
    }

    @JSFunction
    public double lng() {
        return lng;
    }

    @JSFunction
    public String address() {
        return address;
    }

    @JSFunction
    public JSGeolocations next() {
        return next;
    }
}
