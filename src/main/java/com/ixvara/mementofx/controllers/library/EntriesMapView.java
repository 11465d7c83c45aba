/*
 * Shows the library's entries as markers on a Google Maps view built with GMapsFX, one marker for
 * each location stored in each location field of each entry. The map is created in mapInitialized,
 * and markers are built only once both the map is ready and onLoadEntries has recorded the
 * location and color fields; whichever of the two comes last triggers the build. Clicking a marker
 * sets the shared selection and opens an info window, right-click also shows the context menu, and
 * double-click opens the editor. Double-clicking an empty spot starts a new entry at that point.
 * The viewport is fitted to the markers only on the first build after construction or after a
 * status filter change.
 */
package com.ixvara.mementofx.controllers.library;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.map.GoogleLatLongBounds;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.InfoWindow;
import com.lynden.gmapsfx.javascript.object.InfoWindowOptions;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.paint.Color;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EntriesMapView implements IEntriesView, MapComponentInitializedListener {
    private static final Logger log = Logger.getLogger(EntriesMapView.class.getName());
    public static final String GOOGLE_MAP_KEY = "YOUR_GOOGLE_MAP_KEY";

    /**
     * Null until mapInitialized runs; code that touches markers checks it first.
     */
    private GoogleMap map;

    private MyGoogleMapView googleMapView;

    /**
     * Selection is kept here by hand, not by a control; only marker clicks and entry removals
     * change it.
     */
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();

    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
    private ObservableList<Entry> entries;
    private List<String> mapFields;

    private LibraryAccessManager accessManager;
    private LocalLibrary library;

    /**
     * Set after the first build has moved the camera, so later rebuilds leave the view where the
     * user put it until onChangeStatusFilter clears it.
     */
    private boolean fitBounds = false;
    private FieldTemplate colorField;
    private ContextMenu contextMenu;

    public EntriesMapView() {
        googleMapView = new MyGoogleMapView();
        // Map creation is deferred to mapInitialized, which this listener triggers.
        googleMapView.addMapInializedListener(this);
        googleMapView.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.accessManager = accessManager;
        this.library = library;

        // Only removals are handled here; added entries get markers on the next full buildMarkers.
        // Looping on next() is needed because one change can hold several sub-changes.
        this.entries.addListener((ListChangeListener<? super Entry>) c -> {
            while (c.next()) {
                c.getRemoved().forEach(this::removeMarkers);
            }
        });
        return googleMapView;
    }

    /**
     * Drops every marker stored under the entry's UUID and removes the entry from both selection
     * holders, so a removed entry cannot stay selected.
     */
    private void removeMarkers(Entry entry) {
        if (map!=null) {
            map.removeMarkers(markers.get(entry.getUUID()));
        }
        if (entry.equals(selectedEntry.get())) {
            selectedEntry.set(null);
        }
        selectedEntries.remove(entry);
    }

    /**
     * Starting view used only when the map is created; the first buildMarkers then recenters or
     * fits the bounds.
     */
    private MapOptions createMapOptions(){
        GoogleMapOptions mapOptions = new GoogleMapOptions();

        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .center(new LatLong(35.76172, -38.043604))
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .zoom(2);

        return mapOptions;
    }

    @Override
    public synchronized void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // The order of these UUIDs follows the values of the fields map, and the first one is
        // where createNewEntryByLocation writes the clicked point.
        this.mapFields = fields.values().stream().filter(f->f.getController() instanceof MapFieldController).map(FieldTemplate::getUuid).collect(Collectors.<String>toList());
        // Only the first field flagged as entry color whose controller can supply a color is used;
        // null leaves markers with the default icon.
        this.colorField = fields.values().stream().filter(f->f.isEntryColor() && f.getController() instanceof IColoredField).findFirst().orElse(null);
        this.contextMenu = contextMenu;

        // If the map is not ready yet, the ready listener in mapInitialized builds the markers
        // from the mapFields stored above.
        if (map!=null && mapReady) {
            buildMarkers(this.mapFields);
        }
    }

    /**
     * Rebuilds from scratch: clears all markers, then for each entry and location field adds one
     * marker per map object and extends the bounds with its point. A multimap keyed by entry UUID
     * is used because one entry can own many markers.
     */
    private synchronized void buildMarkers(List<String> mapFields) {
        googleMapView.restoreScriptEngine();

        GoogleLatLongBounds bounds = new GoogleLatLongBounds();

        map.clearMarkers();
        markers.clear();

        for(Entry e: entries) {
            for(String fieldUUID: mapFields) {
                EntryField field = e.getField(fieldUUID);
                // A field is null when the entry lacks it; empty fields add neither markers nor
                // bounds.
                if (field!=null && !field.isEmptyValue()) {
                    ((MapFieldController)field.getController()).getObjects(field).stream()
                            .peek(mo-> bounds.extend(mo.getLatLong()))
                            .map(mo -> createMarker(e, mo))
                            .peek(m -> markers.put(e.getUUID(), m))
                            .forEach(map::addMarker);
                }
            }
        }

        // Example: three points fit the map to their bounds, one point centers on it at zoom 8,
        // and zero points leave the camera alone while still setting the flag.
        if (!fitBounds) {
            if (bounds.getCountPoints()>1) {
                map.fitBounds(bounds);
            } else if (bounds.getCountPoints()==1) {
                map.setCenter(bounds.getCenter());
                map.setZoom(8);
            }
            fitBounds = true;
        }
    }

    /**
     * Info windows opened by marker clicks, kept so closeInfoWindows can close them.
     */
    private List<InfoWindow> openedInfoWindow = new ArrayList<>();
    private Multimap<String, Marker> markers = HashMultimap.create();

    /**
     * The handlers below capture this entry and map object, so each marker always acts on the
     * entry it was built for.
     */
    private Marker createMarker(Entry entry, MapFieldController.MapObject mapObj) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mapObj.getLatLong()).title(entry.getTitle());

        if (colorField!=null) {
            Integer colorInt = ((IColoredField)colorField.getController()).getColor(entry.getField(colorField.getUuid()));
            // An entry with no color value gets a red pin.
            Color color = (colorInt!=null)?ColorUtils.colorFromInt(colorInt):Color.RED;
            markerOptions.icon("http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|"+ColorUtils.getHexString(color));
        }

        Marker marker = new Marker(markerOptions);

        map.addUIEventHandler(marker, UIEventType.click, (JSObject jsObject) -> {
            googleMapView.restoreScriptEngine();
            selectMarker(entry);
            // Title, hint and address are HTML-escaped because info window content is rendered as
            // HTML; the address and its rule are added only when non-empty.
            String content = "<b>"+StringEscapeUtils.escapeHtml4(entry.getTitle())+"</b><br>"+StringEscapeUtils.escapeHtml4(entry.getHint());
            if (StringUtils.isNotEmpty(mapObj.getAddress())) {
                content += "<hr>" + StringEscapeUtils.escapeHtml4(mapObj.getAddress());
            }
            InfoWindow infoWindow = new InfoWindow(new InfoWindowOptions().content(content));
            // Earlier windows are closed first, so at most one tracked window stays open.
            closeInfoWindows();
            openInfoWindow(marker, infoWindow);
            map.setCenter(mapObj.getLatLong());
        });

        map.addUIEventHandler(marker, UIEventType.dblclick, (JSObject jsObject) -> {
            // Edit permission is checked at click time, and the entry opened is the current
            // selection, which the click before the double-click set.
            if (accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });

        map.addUIEventHandler(marker, UIEventType.rightclick, (JSObject jsObject) -> {
            googleMapView.restoreScriptEngine();
            selectMarker(entry);
            // The event's latLng is turned into a pixel point inside the map, then offset by the
            // view's screen location. Example: point (100, 50) with the view at (300, 200) shows
            // the menu at (400, 250).
            LatLong latLng = new LatLong((JSObject)jsObject.getMember("latLng"));
            Point2D point = map.fromLatLngToPoint(latLng);
            Point2D mapViewLocation = UIUtils.getScreenLocation(googleMapView);
            contextMenu.show(googleMapView.getScene().getWindow(),
                    point.getX()+mapViewLocation.getX(),
                    point.getY()+mapViewLocation.getY());
        });

        return marker;
    }

    /**
     * Makes the selection single: the list is replaced with just this entry.
     */
    private void selectMarker(Entry entry) {
        selectedEntry.set(entry);
        selectedEntries.clear();
        selectedEntries.add(entry);
    }

    private void openInfoWindow(Marker marker, InfoWindow infoWindow) {
        infoWindow.open(map, marker);
        openedInfoWindow.add(infoWindow);
    }

    public void closeInfoWindows() {
        openedInfoWindow.forEach(InfoWindow::close);
        openedInfoWindow.clear();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refresh(Entry entry) {

    }

    @Override
    public void select(int index, String entryUUID) {

    }

    @Override
    public void selectAll() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public BooleanProperty visible() {
        return googleMapView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {
        googleMapView.setVisible(visible);
    }

    /**
     * Set by the ready listener after its first build; onLoadEntries rebuilds directly only once
     * this and map are both set.
     */
    private boolean mapReady;
    @Override
    public synchronized void mapInitialized() {
        log.info("Google Map has been initialized");
        googleMapView.restoreScriptEngine();
        googleMapView.addMapReadyListener(()-> {
            // mapFields is null when onLoadEntries has not run yet; in that case onLoadEntries
            // builds the markers later, since mapReady is then true.
            if (mapFields!=null) {
                buildMarkers(mapFields);
            }
            mapReady = true;
        });

        // The ready listener above is registered before the map is created.
        map = googleMapView.createMap(createMapOptions());

        map.addUIEventHandler(UIEventType.dblclick, (JSObject obj) -> {
            LatLong latLng = new LatLong((JSObject)obj.getMember("latLng"));
            // A new entry is offered only when the library has at least one location field and the
            // user may create entries.
            if (mapFields != null && mapFields.size() > 0 && accessManager.canCreate().get()) {
                createNewEntryByLocation(latLng);
            }
        });
    }

    /**
     * Builds an empty entry from the library's field templates, writes the clicked point as a URI
     * into the first location field with the fixed address text shown, and opens it in the editor
     * without saving it here.
     */
    private void createNewEntryByLocation(LatLong latLng) {
        MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLng, "%obtain%");
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        entry.getField(mapFields.get(0)).getContent().setStringContent(mapObject.toURI().toString());
        MementoApp.app.openEditEntry(library, entry);
    }

    /**
     * Makes the next buildMarkers fit the viewport to the markers again.
     */
    @Override
    public void onChangeStatusFilter() {
        fitBounds = false;
    }
}
