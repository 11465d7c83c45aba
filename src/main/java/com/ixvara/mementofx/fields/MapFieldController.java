/*
 * Implements the location field type, storing each location as a content URI whose path holds
 * latitude, longitude, a source number and an optional escaped address. Stored URIs are turned
 * back into MapObject values, which feed the view list, a toggleable Google map, table cells,
 * pop-ups, reports, exports and the script value. Editing opens a modal location dialog and can
 * copy the chosen addresses into a linked text field of the same library. Per-template options
 * live as JSON in the template content and are read again on every call, so each setter reads,
 * changes and writes the whole options object.
 */
package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.google.gson.annotations.SerializedName;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MapFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.MapFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LocationDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.map.GoogleLatLongBounds;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.ui.table.MapTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.InfoWindow;
import com.lynden.gmapsfx.javascript.object.InfoWindowOptions;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import netscape.javascript.JSObject;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.SegmentedButton;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class MapFieldController extends ObjectFieldControllerBase<MapFieldController.MapObject> implements IImportedField {

    /**
     * Value object for one location; the title falls back to the coordinates when no address is
     * known.
     */
    public static class MapObject implements ITitledObject {

        /**
         * Used both when building URIs and in isMapUri to decide whether a URI belongs to this
         * field type.
         */
        public static final String AUTHORITY = "com.ixvara.droidbase.map";

        private String address;

        private double lat = 0;
        private double lng = 0;
        /**
         * Written as the third comma-separated coordinate segment by toURI and read back by
         * fromUri; every constructor here leaves it at 0.
         */
        private int source = 0;

        /**
         * The source stays 0 here, so a value built from a map coordinate always serializes with
         * source 0.
         */
        public MapObject(LatLong coord, String address) {
            this.lat = coord.getLatitude();
            this.lng = coord.getLongitude();
            this.address = address;
        }

        /**
         * Leaves the address null, so getTitle and markers show only the formatted coordinates.
         */
        public MapObject(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public MapObject() {
        }

        public String getAddress() {
            return address;
        }

        public URI toURI() {
            StringBuilder strUri = new StringBuilder();
            strUri.append("content://").append(AUTHORITY).append("/");
            strUri.append(lat).append(",").append(lng).append(",").append(source);
            if (address != null) {
                strUri.append("/").append(UrlEscapers.urlPathSegmentEscaper().escape(address));
            }
            return URI.create(strUri.toString());
        }

        /**
         * Any failure (a missing source segment, a non-numeric part, no path) is logged and yields
         * null, so callers must handle a null result.
         */
        public static MapObject fromUri(URI uri) {
            try {
                MapObject map = new MapObject();

                // getPath() returns the decoded path, so "/55.75,37.62,0/Red%20Square" splits into
                // "", "55.75,37.62,0" and "Red Square". Index 0 is always empty because of the
                // leading slash. The limit of 3 keeps any slash inside the address in the last piece.
                String[] paths = uri.getPath().split("/", 3);
                String[] coordSegments = paths[1].split(",");
                map.lat = Double.parseDouble(coordSegments[0]);
                map.lng = Double.parseDouble(coordSegments[1]);
                map.source = Integer.parseInt(coordSegments[2]);

                if (paths.length > 2) {
                    map.address = paths[2];
                }
                return map;
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse map object uri: " + uri.toString(), e);
                return null;
            }
        }

        /**
         * The delimiter is used as a regular expression by split. At least two parts are needed,
         * and extra parts are ignored. The source stays 0 and the address stays null. A
         * non-numeric part throws NumberFormatException, which is not caught here.
         */
        public static MapObject fromLatLng(final String str, final String deimiter) {
            final String[] coords = str.split(deimiter);
            if (coords.length >= 2) {
                MapObject mo = new MapObject();
                mo.lat = Double.parseDouble(coords[0]);
                mo.lng = Double.parseDouble(coords[1]);
                return mo;
            }
            return null;
        }

        public String getFormattedLatLng() {
            return getFormattedLatLng(", ");
        }

        /**
         * new BigDecimal(double) takes the exact binary value, which is then rounded half-up to 7
         * decimals. toPlainString keeps the result out of exponent form, so 55.75 with the default
         * delimiter becomes "55.7500000, 37.6200000" when lng is 37.62.
         */
        public String getFormattedLatLng(String delimiter) {
            StringBuilder str = new StringBuilder();
            str.append(new BigDecimal(lat).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString());
            str.append(delimiter);
            str.append(new BigDecimal(lng).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString());
            return str.toString();
        }

        @Override
        public String getTitle() {
            if (address != null) {
                return address;
            }
            return getFormattedLatLng();
        }

        public LatLong getLatLong() {
            return new LatLong(lat, lng);
        }

        /**
         * The marker gets a hover title only when an address exists.
         */
        public Marker createMarker() {
            MarkerOptions markerOptions = new MarkerOptions().position(getLatLong());
            if (address != null) {
                markerOptions.title(address);
            }

            return new Marker(markerOptions);
        }
    }

    /**
     * Stored as JSON in the template content. Gson keeps these initializers for keys missing from
     * the JSON. addressFieldIndex holds the template number of the linked text field, and -1 means
     * no link.
     */
    public static class MapFieldOptions {
        @SerializedName("fast")
        public boolean fast = true;

        @SerializedName("address")
        public int addressFieldIndex = -1;

        @SerializedName("current_by_default")
        public boolean currentByDefault = false;
    }

    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.location";
    }

    /**
     * URIs with any other authority yield null, so foreign URIs in the stored list are not turned
     * into locations.
     */
    @Override
    protected MapObject getURIObject(URI uri) {
        return uri != null && isMapUri(uri) ? MapObject.fromUri(uri): null;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected URI parseStringUri(String strURI) {
        if (StringUtils.isEmpty(strURI)) {
            return null;
        }
        if (strURI.contains("com.ixvara.droidbase.map")) {
            return super.parseStringUri(strURI);
        } else {
            MapObject mapObject = null;
            if (strURI.contains(",")) {
                mapObject = MapObject.fromLatLng(strURI, ",");
            } else if (strURI.contains(":")) {
                mapObject = MapObject.fromLatLng(strURI, ":");
            }
            return mapObject != null ? mapObject.toURI() : null;
        }
    }

    /**
     * When a linked address field exists, only coordinates are shown, since the address is visible
     * in that field. Newlines inside a title become spaces, so each location takes exactly one
     * line of the "\n"-joined result.
     */
    @Override
    public String getStringValue(EntryField field) {
        boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;

        return getObjects(field).stream().map(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle())
                .map(s -> s.replaceAll("\n", " "))
                .collect(Collectors.joining("\n"));
    }

    /**
     * With a linked address field, the address label is both hidden and unmanaged, so it takes no
     * layout space. The bracketed coordinates become a link that opens the browser.
     */
    @Override
    protected Node createObjectViewNode(EntryField field, MapObject obj, Pane parent) {
        Label title = new Label(obj.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        if (getMapFieldOptions(field.getTemplate()).addressFieldIndex >= 0) {
            title.setVisible(false);
            title.setManaged(false);
        }

        HyperlinkLabel latlngLabel = new HyperlinkLabel("[" + obj.getFormattedLatLng() + "]");

        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setOnAction(event -> openInBrowser(obj));

        return new VBox(title, latlngLabel);
    }

    /**
     * The same formatted coordinates are used as both the map centre (ll) and the search query
     * (q), so the page pins that exact point.
     */
    private void openInBrowser(MapObject obj) {
        URIUtils.openURI("https://maps.google.com/maps?ll=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng()) +
                "&q=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng()));
    }


    /**
     * Two toggles swap the second child of the VBox between the plain object list and a map.
     * Deselecting both toggles gives a null newValue, which only removes the child. The list
     * toggle is selected after the listener is attached, so the list is built at once.
     */
    @Override
    public Node createCardView(EntryField field, Pane parent) {
        ToggleButton list = new ToggleButton(CommonStrings.getString("locations"));
        list.getStyleClass().add("first");
        list.setMinWidth(100f);

        ToggleButton map = new ToggleButton(CommonStrings.getString("map"));
        map.getStyleClass().add("last");
        map.setMinWidth(100f);

        SegmentedButton segmentButtons = new SegmentedButton(list, map);

        VBox vbox = new VBox(3, segmentButtons);

        segmentButtons.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (vbox.getChildren().size() > 1) {
                vbox.getChildren().remove(1);
            }

            if (newValue == list) {
                vbox.getChildren().add(super.createCardView(field, parent));
            } else if (newValue == map) {
                vbox.getChildren().add(createGoogleMapView(field, parent));
            }
        });

        list.setSelected(true);

        return vbox;
    }

    /**
     * The supplier defers reading the field's objects until the map web view has initialized.
     */
    private GoogleMapView createGoogleMapView(EntryField field, Pane parent) {
        return createGoogleMapView(() -> getObjects(field), parent);
    }

    /**
     * Locations are read when the map initializes. More than one location centres the map on their
     * bounds, one location centres on it, and none leaves the centre unset. Markers are added only
     * once the map is ready, and fitBounds is used only for several points.
     */
    private GoogleMapView createGoogleMapView(Supplier<List<MapObject>> objectSupplier, Pane parent) {
        final int size = 300;
        MyGoogleMapView mapView = new MyGoogleMapView();

        mapView.setMaxSize(size, size);
        mapView.prefWidth(size);
        mapView.prefHeight(size);
        // Binding the max width to the parent replaces the fixed 300 width limit set above, so the
        // map can shrink or grow with its container.
        mapView.maxWidthProperty().bind(parent.widthProperty());

        mapView.addMapInializedListener(() -> {
            mapView.restoreScriptEngine();

            List<MapObject> objects = objectSupplier.get();

            GoogleLatLongBounds latLongBounds = new GoogleLatLongBounds();
            final LatLong center;

            if (objects.size() > 1) {
                objects.forEach(o -> latLongBounds.extend(o.getLatLong()));
                center = latLongBounds.getCenter();
            } else if (objects.size() == 1) {
                center = objects.get(0).getLatLong();
            } else {
                center = null;
            }

            mapView.addMapReadyListener(() -> {
                mapView.restoreScriptEngine();

                objects.stream().forEach(mapObject -> addMarker(mapView.getMap(), mapObject));

                if (objects.size() > 1) {
                    mapView.getMap().fitBounds(latLongBounds);
                }
            });

            mapView.createMap(createMapOptions(center));
        });

        return mapView;
    }

    /**
     * Clicking a marker zooms to level 15, recentres on the location and opens a new info window
     * with the address, so repeated clicks create repeated windows.
     */
    private void addMarker(GoogleMap map, MapObject mapObject) {
        Marker marker = mapObject.createMarker();
        map.addMarker(marker);

        map.addUIEventHandler(marker, UIEventType.click, (JSObject obj) -> {
            map.setZoom(15);
            map.setCenter(mapObject.getLatLong());
            openInfoWindow(map, mapObject, marker);
        });
    }

    private void openInfoWindow(GoogleMap map, MapObject mapObject, Marker marker) {
        InfoWindowOptions infoWindowOptions = new InfoWindowOptions();
        infoWindowOptions.content(mapObject.address);

        InfoWindow infoWindow = new InfoWindow(infoWindowOptions);
        infoWindow.open(map, marker);
    }

    /**
     * The map uses a road map with zoom 12 and most controls switched off. The centre is set only
     * when one was computed, which is not the case for an empty location list.
     */
    private MapOptions createMapOptions(LatLong center) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(false)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(false)
                .zoom(12.0);

        if (center != null) {
            mapOptions.center(center);
        }

        return mapOptions;
    }

    /**
     * In edit mode, new locations are added only through this button, which opens the location
     * dialog.
     */
    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(110f);
        selectButton.setOnAction(event -> openSelectLocationDialog(field, parent));
        return selectButton;
    }

    /**
     * Each chosen location is appended as an edit node at the current end of the child container.
     * The linked address field is rewritten after each append, so after the last one it holds the
     * addresses of every edited location.
     */
    private void openSelectLocationDialog(EntryField field, Pane parent) {
        List<MapObject> result = openSelectLocationDialog(field.getTemplate().getTitle(), parent);

        Pane childPane = findChildContainer(parent);
        result.forEach(m -> {
            childPane.getChildren().add(createCardEditNode(field, m.toURI(), childPane, childPane.getChildren().size()));

            int addressFieldIndex = getMapFieldOptions(field.getTemplate()).addressFieldIndex;
            if (addressFieldIndex >= 0) {
                updateAddressFieldValue(parent, field.getTemplate().getLibUUID(), addressFieldIndex);
            }
        });
    }

    /**
     * The dialog is window-modal and blocks until it is closed. A null result, such as after a
     * cancel, becomes an empty list, so nothing is added.
     */
    @NotNull
    private List<MapObject> openSelectLocationDialog(String title, Node parent) {
        LocationDialog dialog = new LocationDialog();
        dialog.setTitle(title);
        dialog.initOwner(parent.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.showAndWait();
        return ListUtils.emptyIfNull(dialog.getResult());
    }

    /**
     * The text is written only when the linked template exists, its controller is a
     * StringFieldController and its edit node is found. The text is all edited addresses joined by
     * blank lines.
     */
    private void updateAddressFieldValue(Pane parent, String libUUID, int addressFieldIndex) {
        FieldTemplate field = ModelUtils.getFieldByIndex(libUUID, addressFieldIndex);
        if (field != null) {
            if (field.getController() instanceof StringFieldController) {
                Node fieldNode = getEntryLayoutBuilder(parent).getFieldNode(field.getUuid());
                if (fieldNode != null) {
                    TextInputControl textField = (TextInputControl) fieldNode;
                    textField.setText(getEditedObjects(parent).stream().map(MapObject::getAddress).collect(Collectors.joining("\n\n")));
                }
            }
        }
    }

    @Override
    public String getCode() {
        return "ft_map";
    }

    /**
     * Compares only the authority, so the path format is checked later by fromUri.
     */
    private boolean isMapUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), MapObject.AUTHORITY);
    }

    /**
     * Imported locations are converted to URIs and saved through the same storage path as edited
     * values.
     */
    @Override
    public IFieldParser getFieldParser() {
        return new MapFieldParser((field, mapObjects) -> saveURI(field, mapObjects.stream().map(MapObject::toURI)));
    }

    @Override
    public IFieldExporter getExporter() {
        return new MapFieldExporter();
    }

    /**
     * Address-field choices are the library's plain string fields, with a "none" item at the
     * front. The current choice is matched by template number and falls back to "none" when
     * nothing matches. Picking "none" passes null, which stores -1.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<FieldTemplate> templates = getTextFieldsForAddress(controller);

        MapFieldOptions mapFieldOptions = getMapFieldOptions(template);
        int addressFieldIndex = mapFieldOptions.addressFieldIndex;

        FieldTemplate addressField = templates.stream().filter(t -> t.getNumber() == addressFieldIndex).findFirst().orElse(null);

        ObservableList<ITitledObject> addressFieldChoiceItems = FXCollections.observableArrayList(templates);
        addressFieldChoiceItems.add(0, SingleChoiceFieldPropertyItem.noneItem);

        boolean currentLocatoinByDefault = mapFieldOptions.currentByDefault;

        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("address_field", ITitledObject.class,
                        addressField != null ? addressField : SingleChoiceFieldPropertyItem.noneItem,
                        af -> setMapAddressField(template, af instanceof FieldTemplate ? (FieldTemplate) af : null),
                        addressFieldChoiceItems, new TitledObjectStringConverter<>()))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("current_location", Boolean.class, currentLocatoinByDefault, (Boolean b) -> setCurrentLocationByDefault(template, b)).build();
    }

    private List<FieldTemplate> getTextFieldsForAddress(ILibraryFieldsGetter controller) {
        // Uses exact class equality, so subclasses of StringFieldController are not offered, while
        // updateAddressFieldValue accepts them through instanceof.
        return new ArrayList<>(controller.getFields().stream().filter(t -> t.getController().getClass().equals(StringFieldController.class)).collect(Collectors.toList()));
    }

    /**
     * Empty content yields defaults. Otherwise the JSON is parsed fresh each time, so edits to the
     * returned object persist only through saveMapFieldOptions.
     */
    private MapFieldOptions getMapFieldOptions(FieldTemplate template) {
        return StringUtils.isEmpty(template.getContent().getStringContent()) ? new MapFieldOptions() :
                ModelUtils.gson.fromJson(template.getContent().getStringContent(), MapFieldOptions.class);
    }

    private void saveMapFieldOptions(FieldTemplate template, MapFieldOptions options) {
        template.getContent().setStringContent(ModelUtils.gson.toJson(options));
    }

    /**
     * Read-modify-write keeps the address-field link and other options unchanged.
     */
    private void setCurrentLocationByDefault(FieldTemplate template, boolean value) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.currentByDefault = value;
        saveMapFieldOptions(template, options);
    }

    /**
     * Stores the chosen template's number, or -1 when no field or a non-template item was picked.
     */
    private void setMapAddressField(FieldTemplate template, FieldTemplate addressField) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.addressFieldIndex = addressField != null ? addressField.getNumber() : -1;
        saveMapFieldOptions(template, options);
    }

    /**
     * Each location becomes a script object with this scope's prototype and parent. Only the head
     * of the chain is returned, and an empty field returns null rather than an empty object.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<JSGeolocations> jsLocations = getObjects(field).stream().map(c -> new JSGeolocations(c.lat, c.lng, c.address)).peek(j -> {
            ScriptRuntime.setObjectProtoAndParent(j, scope);
        }).collect(Collectors.toList());
        // chain the locations into a linked list for scripts
        for (int i = 0; i < jsLocations.size() - 1; i++) {
            jsLocations.get(i).setNext(jsLocations.get(i + 1));
        }
        return jsLocations.size() > 0 ? jsLocations.get(0) : null;
    }

    /**
     * Exports the raw URIs one per line, the same format setCardEditValue parses back.
     */
    @Override
    public IFieldExporter getInnerExporter() {
        return (field, options) -> getListURI(field).stream().map(URI::toString).collect(Collectors.joining("\n"));
    }

    /**
     * Existing edit nodes are always cleared first. A non-string value leaves the field empty.
     * Lines that parseStringUri rejects are skipped, so one bad line does not block the rest.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        childContainerNodes.clear();
        if (value instanceof String) {
            Stream.of(value.toString().split("\n")).map(this::parseStringUri).filter(Objects::nonNull)
                    .forEach(uri -> childContainerNodes.add(createCardEditNode(field, uri, findChildContainer(node), childContainerNodes.size())));
        }
    }

    /**
     * Without a linked address field, each non-empty address is printed on its own line under the
     * coordinates. With a link, only coordinates appear.
     */
    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter() {
            @Override
            public Object format(EntryField field, ReportTemplateBase reportTemplate) {
                boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;

                return getObjects(field).stream().map(o -> !haveAddressField && StringUtils.isNotEmpty(o.getAddress()) ?  o.getFormattedLatLng() + '\n' + o.getAddress() : o.getFormattedLatLng())
                        .collect(Collectors.joining("\n"));
            }
        };
    }

    @Override
    protected Node createObjectEditNode(EntryField field, MapObject obj, Pane parent) {
        Node node = super.createObjectEditNode(field, obj, parent);

        // placeholder address: resolve it by reverse geocoding
        if ("%obtain%".equals(obj.getAddress())) {
            // The lookup runs asynchronously, so the node returned now still shows the placeholder
            // until a result arrives.
            obtainAddressForLocation(field, node, obj);
        }

        return node;
    }

    @Override
    protected URI getObjectURI(MapObject obj) {
        return obj.toURI();
    }

    /**
     * The geocoding callback runs off the JavaFX thread, so all node changes are posted through
     * Platform.runLater. The old node is replaced at its own index by one built from the resolved
     * address. Because the new address is no longer the placeholder, rebuilding starts no second
     * lookup. An empty result or a failure leaves the placeholder node in place.
     */
    private void obtainAddressForLocation(EntryField field, Node node, MapObject obj) {
        GeoApiContext context = GoogleGeoHelper.createGeoApiContext();

        GeocodingApi.newRequest(context).latlng(new LatLng(obj.getLatLong().getLatitude(), obj.getLatLong().getLongitude())).setCallback(new PendingResult.Callback<GeocodingResult[]>() {
            @Override
            public void onResult(GeocodingResult[] result) {
                if (result.length > 0) {
                    System.out.println(result[0].formattedAddress);

                    Platform.runLater(() -> {
                        obj.address = result[0].formattedAddress;

                        Pane parent = (Pane) node.getParent();
                        Node newNode = createObjectEditNode(field, obj, parent);
                        // The rebuilt node carries the URI that now includes the resolved address.
                        newNode.setUserData(obj.toURI());
                        addContextMenu(parent, newNode);
                        parent.getChildren().set(parent.getChildren().indexOf(node), newNode);
                    });
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    /**
     * The cell text follows the same rule as getStringValue. Clicking a value opens a map
     * pop-over, and the edit action opens the location dialog owned by the table's window.
     */
    @Override
    protected ObjectsTableCell<Entry, MapObject> createTableCell(FieldTemplate field) {
        boolean haveAddressField = getMapFieldOptions(field).addressFieldIndex != -1;

        return new MapTableCell<>(TextUtils.creteStringConverter(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle()),
                (entry, mapObject, anchor) -> openInPopup(field, mapObject, anchor),
                cell -> openSelectLocationDialog(field.getTitle(), cell.getTableView()));
    }

    /**
     * Shows a 300x300 map with a single location inside a PopOver, with the address and a browser
     * link above it and the arrow at the top left of the anchor.
     */
    private void openInPopup(FieldTemplate template, MapObject mapObject, Node anchor) {
        AnchorPane parent = new AnchorPane();
        parent.setPrefSize(300, 300);
        parent.getChildren().add(createGoogleMapView(() -> Collections.singletonList(mapObject), parent));

        Label title = new Label(mapObject.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        title.setPadding(new Insets(2, 10, 0, 10));

        HyperlinkLabel latlngLabel = new HyperlinkLabel("[" + mapObject.getFormattedLatLng() + "]");

        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setPadding(new Insets(0, 10, 0, 10));
        latlngLabel.setOnAction(event -> openInBrowser(mapObject));

        Node group = new VBox(2, title, latlngLabel, parent);

        PopOver mapPopup = new PopOver(group);
        mapPopup.setTitle(template.getTitle());
        mapPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        mapPopup.show(anchor);
    }
}
