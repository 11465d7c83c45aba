/*
 * Lets the user pick places on an embedded map by clicking it or by choosing a geocoding search
 * suggestion, and puts a draggable marker at each pick. Each marker's title is filled in later by
 * reverse geocoding its position, and again after every drag. Everything waits on the map view:
 * the map and its click handler exist only after the initialized listener runs, and search results
 * are placed only after the ready listener sets mapReady. Callers read the placed markers through
 * getSelected. The static default center and zoom are shared by all instances: createMapOptions
 * reads them and saveDefaultCameraPosition overwrites them.
 */
package com.ixvara.mementofx.controllers;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.lynden.gmapsfx.javascript.event.GFXEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import netscape.javascript.JSObject;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;

public class LocationDialogController extends BorderPane implements Initializable {

    /**
     * Static, so one value is shared by every dialog; a later map opens wherever the last saved
     * camera was.
     */
    public static LatLng defaultCenter = new LatLng(35.76172, -38.043604);
    public static int defaultZoom = 3;

    public MyGoogleMapView mapView;
    public CustomTextField search;

    private GoogleMap map;
    private GeoApiContext geoApiContext;
    /**
     * Set only by the map-ready listener; search completions are ignored until both this is true
     * and map is non-null.
     */
    private boolean mapReady;

    /**
     * Markers now on the map, in the order they were added; addMarker appends and a right click
     * removes, so the list and the map stay in step.
     */
    private ObservableList<Marker2> selected = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The map cannot be built before the view reports it is initialized, so map stays null
        // until this callback runs.
        mapView.addMapInializedListener(() -> {
            // Every callback here that touches map objects calls restoreScriptEngine first, as
            // this one does.
            mapView.restoreScriptEngine();
            map = mapView.createMap(createMapOptions());
            map.addUIEventHandler(UIEventType.click, (JSObject clickObject) -> {
                mapView.restoreScriptEngine();
                // The click event's latLng member is a JS object, wrapped here as a LatLong.
                LatLong latLng = new LatLong((JSObject) clickObject.getMember("latLng"));
                addMarker(latLng);
            });
        });
        mapView.addMapReadyListener(() -> {
            mapReady = true;
        });
        geoApiContext = GoogleGeoHelper.createGeoApiContext();

        optionSearchTextField();
    }

    public void optionSearchTextField() {
        // Suggestions come from SearchByAddressProvider and are shown and completed as each
        // result's formattedAddress.
        AutoCompletionTextBinding2<GeocodingResult> binding = new AutoCompletionTextBinding2<>(search,
                new SearchByAddressProvider(), TextUtils.creteStringConverter(geocodingResult -> geocodingResult.formattedAddress));
        // The popup width follows the text field's width.
        binding.getAutoCompletionPopup().prefWidthProperty().bind(search.widthProperty());
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(16, 16);
        progress.setPadding(new Insets(0, 5, 0, 0));
        // Hidden at first; the binding is given the indicator so it can show it while suggestions
        // are fetched.
        progress.setVisible(false);
        search.setRight(progress);
        binding.setProgressIndicator(progress);
        binding.setOnAutoCompleted(event -> {
            if (map != null & mapReady) {
                mapView.restoreScriptEngine();
                // Converts the geocoder's coordinates into the map's LatLong type.
                LatLong loc = new LatLong(event.getCompletion().geometry.location.lat, event.getCompletion().geometry.location.lng);
                addMarker(loc);
                map.setCenter(loc);
                map.setZoom(16);
            }
        });
    }

    /**
     * Places a draggable marker, records it in selected, and wires its right-click removal and its
     * dragend re-geocoding; the title arrives later from obtainAddress.
     */
    private void addMarker(LatLong latLong) {
        MarkerOptions2 markerOptions2 = new MarkerOptions2();
        markerOptions2.position(latLong);
        markerOptions2.setDraggable(true);
        Marker2 marker = new Marker2(markerOptions2);
        map.addMarker(marker);
        selected.add(marker);
        map.addUIEventHandler(marker, UIEventType.rightclick, (JSObject obj) -> {
            mapView.restoreScriptEngine();
            // Removes the marker from both the map and selected, so getSelected never holds a
            // marker that is no longer shown.
            map.removeMarker(marker);
            selected.remove(marker);
        });
        obtainAddress(latLong, marker);
        // Reads the marker's current position rather than latLong, so the title follows where it
        // was dropped.
        addMapDragendListener(marker, e-> {
            obtainAddress(marker.getPosition(), marker);
        });
    }

    /**
     * Sends a reverse geocode request without blocking the caller; the answer is applied to the
     * marker through Platform.runLater, on the FX application thread.
     */
    private void obtainAddress(LatLong latLong, Marker2 marker) {
        GeocodingApi.newRequest(geoApiContext).latlng(new LatLng(latLong.getLatitude(), latLong.getLongitude()))
                .setCallback(new PendingResult.Callback<GeocodingResult[]>() {
            @Override
            public void onResult(GeocodingResult[] result) {
                // Only the first result is used; an empty answer leaves the title as it was.
                if (result.length > 0) {
                    Platform.runLater(() -> {
                        mapView.restoreScriptEngine();
                        marker.setTitle(result[0].formattedAddress);
                    });
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    private class SearchByAddressProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<GeocodingResult>> {

        @Override
        public Collection<GeocodingResult> call(AutoCompletionBinding.ISuggestionRequest param) {
            // Blocks until the typed text has been geocoded.
            GeocodingResult[] results = GeocodingApi.newRequest(geoApiContext).address(param.getUserText()).awaitIgnoreError();
            return Arrays.asList(results);
        }
    }

    /**
     * Returns the live list, so callers see markers added or removed after this call.
     */
    public ObservableList<Marker2> getSelected() {
        return selected;
    }

    private MapOptions createMapOptions() {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(true)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .center(new LatLong(defaultCenter.lat, defaultCenter.lng))
                .zoom(defaultZoom);
        return mapOptions;
    }

    public static class Marker2 extends Marker {
        public Marker2(MarkerOptions markerOptions) {
            super(markerOptions);
        }

        public LatLong getPosition() {
            return invokeJavascriptReturnValue("getPosition", LatLong.class);
        }

        // Attaches a JS listener that forwards the marker event to the registered Java handler
        public void addListener(String event, String handlerKey) {

            // With event "dragend" and key k the script reads:
            // google.maps.event.addListener(<marker var>, 'dragend', function(event)
            // {document.jsHandlers.handleUIEvent('k', event);});
            String mcall = "google.maps.event.addListener(" + getVariableName() + ", '" + event
                    + "', function(event) {document.jsHandlers.handleUIEvent('" + handlerKey + "', event);});";
            runtime.execute(mcall);
        }
    }

    public static class MarkerOptions2 extends MarkerOptions {
        public MarkerOptions2 setDraggable(Boolean flag) {
            // Returns this so calls can be chained, as with the other option setters.
            setProperty("draggable", flag);
            return this;
        }
    }

    private void addMapDragendListener(Marker2 marker, UIEventHandler h) {
        // The handler is first registered with the map to get its key, and that key is then put
        // into the marker's JS listener.
        marker.addListener("dragend", registerMapEventHandler(h));
    }

    // GoogleMap.registerEventHandler is not public, so it is called by reflection
    private String registerMapEventHandler(UIEventHandler h) {
        try {
            Method method = map.getClass().getDeclaredMethod("registerEventHandler", GFXEventHandler.class);
            method.setAccessible(true);
            // The key under which the map stores h; any exception gives null.
            return (String)method.invoke(map, h);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs map, so it only works after the map-initialized callback has run.
     */
    public void saveDefaultCameraPosition() {
        defaultCenter = new LatLng(map.getCenter().getLatitude(), map.getCenter().getLongitude());
        defaultZoom = map.getZoom();
    }
}
