package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public abstract class FieldControllerURIBase extends FieldControllerBase {
    private final static Logger log = Logger.getLogger(FieldControllerURIBase.class.getName());

    @Override
    public boolean isEmptyValue(EntryField field) {
        // StringUtils.isEmpty is true for both null and "", so a field whose content was cleared
        // to null counts as empty.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    public List<URI> getListURI(final EntryField field) {
        List<URI> result = new ArrayList<>();
        // The early return keeps getUriFromContent from splitting null content.
        if (isEmptyValue(field)) {
            return result;
        }
        // Each line is parsed on its own, so one malformed line is logged and dropped while the
        // rest are kept; the list can be shorter than the line count.
        for (String strURI : getUriFromContent(field)) {
            try {
                result.add(parseStringUri(strURI));
            }
            catch (Exception e1) {
                log.log(Level.WARNING, "Can't parse uri from string :" + strURI, e1);
            }
        }
        return result;
    }

    protected String[] getUriFromContent(EntryField field) {
        // Callers must first rule out empty content. String.split drops trailing empty strings, so
        // "a\nb\n" gives ["a", "b"].
        return field.getContent().getStringContent().split("\n");
    }

    protected void saveURI(EntryField field, Stream<URI> uris) {
        // A URI whose path matches a remote file of this field is stored in its CloudURL form; any
        // other URI is stored as it is. A null stream sets the content to null.
        field.getContent().setStringContent(uris != null ? uris.map(u -> {
            FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(u.getPath());
            return rf == null ? u.toString() : new CloudURL(rf).toString();
        }).collect(Collectors.joining("\n")) : null);

        // This reads back the content written just above, so it must run after setStringContent.
        // Cloud URIs contribute their p parameter and other URIs their path.
        field.clearRemoteFiles(getListURI(field).stream()
                .map(uri -> isCloudUri(uri) ? new CloudURL(uri).path : uri.getPath())
                .collect(Collectors.toSet()));
    }

    protected URI parseStringUri(String str) {
        return URI.create(str);
    }

    protected String getStringValue(URI uri) {
        return uri.getPath();
    }

    @Override
    public String getStringValue(EntryField field) {
        // URIs whose display value is null are dropped before joining, so no "null" text appears
        // in the joined result.
        return getListURI(field).stream()
                .map(this::getStringValue)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Indexes follow the order of the URIs and are taken before the null filter, so a skipped
        // node still uses up its index.
        AtomicInteger index = new AtomicInteger();

        Pane pane = createCardViewPane(field);
        pane.getChildren().addAll(getListURI(field).stream()
            .map(t -> createCardViewNode(field, t, parent, index.getAndIncrement()))
            .filter(Objects::nonNull)
            .toArray(Node[]::new));

        return pane;
    }

    protected Pane createCardViewPane(EntryField field) {
        return new VBox(5);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Pane childPane = createCardEditChildContainer(field);

        AtomicInteger index = new AtomicInteger();
        // The child container's children, not the field content, hold the edited values until
        // saveCardEdit reads them back.
        getChildContainerNodes(childPane).addAll(getListURI(field).stream()
                .map(t -> createCardEditNode(field, t, childPane, index.getAndIncrement()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));


        // The outer box holds the child container and the add node. createCardEditNewNode receives
        // this box and finds the rows through the child_container id.
        VBox container = new VBox(5);
        container.getChildren().add(childPane);
        Node cardEditNewNode = createCardEditNewNode(field, container);
        if (cardEditNewNode != null) {
            container.getChildren().add(cardEditNewNode);
            // The row limit is applied only when a subclass supplies an add node.
            applyMaxValuesCountLimit(childPane, cardEditNewNode, field.getTemplate());
        }

        return container;
    }

    private void applyMaxValuesCountLimit(Pane childPane, Node button, FieldTemplate template) {
        int maxValues = getMaxValuesCount(template);
        // Integer.MAX_VALUE means no limit, so no binding is made. With maxObjects 3, the add node
        // stays visible while there are 0 to 2 rows. Binding managed to visible stops a hidden
        // node from taking layout space.
        if (maxValues != Integer.MAX_VALUE) {
            button.visibleProperty().bind(Bindings.size(childPane.getChildren()).lessThan(maxValues));
            button.managedProperty().bind(button.visibleProperty());
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validatorProperty) {
        // The field is valid while at least one row exists; the binding updates as rows are added
        // or removed.
        validatorProperty.bind(Bindings.size(getChildContainerNodes(node)).isNotEqualTo(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        // The callback fires on row additions and removals only, not on changes inside a row.
        getChildContainerNodes(node).addListener((ListChangeListener<Node>) c -> {
            callback.call(field);
        });
    }

    protected void deleteCardEditNode(Node editNode, Node childNode) {
        getChildContainerNodes(editNode).remove(childNode);
    }

    protected Pane findChildContainer(Node editNode) {
        // lookup checks the node and then its descendants for the CSS id. It returns null when no
        // such pane exists, which saveCardEdit handles.
        return (Pane) editNode.lookup("#child_container");
    }

    protected ObservableList<Node> getChildContainerNodes(Node editNode) {
        return getChildContainerNodes(findChildContainer(editNode));
    }

    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        return childContainer.getChildren();
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        super.saveCardEdit(node, field);

        Pane childContainer = findChildContainer(node);
        // Without a child container, saveURI gets a null stream and the content becomes null.
        saveURI(field, childContainer != null ?
                getCurrentEditUriStream(childContainer).map(uri -> customizeURIForSave(field, uri)) : null);
    }

    protected Stream<URI> getCurrentEditUriStream(Pane childContainer) {
        // Each row's user data must be a URI, or the cast fails.
        return getChildContainerNodes(childContainer).stream().map(n -> (URI)n.getUserData());
    }

    public URI customizeURIForSave(EntryField field, URI uri) {
        return uri;
    }

    protected final Pane createCardEditChildContainer(EntryField field) {
        Pane res = createCardEditChildContainerInt(field);
        setEditWidth(field, res);
        // The id is set after the subclass hook, so the lookup by id works whatever pane the hook
        // returns.
        res.setId("child_container");
        return res;
    }

    protected Pane createCardEditChildContainerInt(EntryField field) {
        return new VBox(5);
    }

    protected abstract Node createCardEditNode(EntryField field, URI uri, Pane parent, int index);
    protected abstract Node createCardViewNode(EntryField field, URI uri, Pane parent, int index);
    protected abstract Node createCardEditNewNode(EntryField field, Pane parent);


    protected boolean isCloudUri(URI uri) {
        // The scheme must equal "cloud" exactly, case included; a URI with no scheme gives null
        // here and does not match.
        return StringUtils.equals(uri.getScheme(), "cloud");
    }

    protected void addContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = createEditContextMenu(parent, editNode);
        // One menu is built per row and reused on every request.
        editNode.setOnContextMenuRequested(e -> contextMenu.show(editNode, e.getScreenX(), e.getScreenY()));
    }


    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem delete = new MenuItem(CommonStrings.getString("delete"));
        // deleteCardEditNode looks for the child container inside parent, so parent must be or
        // contain that pane.
        delete.setOnAction(event -> deleteCardEditNode(parent, editNode));
        contextMenu.getItems().add(delete);
        return contextMenu;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[] {FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Required is always offered; unique and readonly are offered only when the controller
        // allows them.
        FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder().addRequired(template);
        if (isCanBeUnique()) {
            propertiesBuilder.addUnique(template);
        }
        if (isCanBeReadonly()) {
            propertiesBuilder.addReadonly(template);
        }
        return propertiesBuilder.build();
    }

    protected URI getCloudUri(EntryField field, URI uri) {
        // Returns null when no remote file of the field has this URI's path.
        FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
        return rf != null ? new CloudURL(rf).toURI() : null;
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return URIBaseFieldJsonOptionsBase.class;
    }


    public static class URIBaseFieldJsonOptionsBase extends FieldJsonOptionBase {
        /**
         * The default of Integer.MAX_VALUE leaves the number of rows unlimited.
         */
        public int maxObjects = Integer.MAX_VALUE;

        public URIBaseFieldJsonOptionsBase setMaxObjects(int maxObjects) {
            this.maxObjects = maxObjects;
            return this;
        }
    }

    protected int getMaxValuesCount(FieldTemplate template) {
        return getURIBaseFieldJsonOptions(template).maxObjects;
    }

    protected URIBaseFieldJsonOptionsBase getURIBaseFieldJsonOptions(FieldTemplate template) {
        // The cast holds only if getJsonOptions builds an instance of the class that
        // getJsonOptionsClass returns.
        return (URIBaseFieldJsonOptionsBase) getJsonOptions(template);
    }

    public static class CloudURL extends GenericUrl {
        @Key("u") long uid;
        @Key("p") String path;
        @Key("b") String blobKey;
        @Key("h") String hash;
        @Key("s") String servingURL;
        @Key("l") long size;

        public CloudURL(URI uri) {
            super(uri);
        }

        public CloudURL(String path, long uid) {
            // The base URI has an empty query, and the parameters are added afterwards with set.
            super(URI.create("cloud://blob?"));
            set("u", uid);
            set("p", path);
        }

        public CloudURL(FieldValueModel3.RemoteFileModel3 rf) {
            super(URI.create("cloud://blob?"));

            set("u", rf.mUID);
            set("l", rf.mSize);
            set("p", rf.mPath);
            // Optional values are set only when present, so a null hash, blob key or serving URL
            // leaves no parameter.
            if (rf.mHash != null) { set("h", rf.mHash); }
            if (rf.mBlobKey != null) { set("b", rf.mBlobKey); }
            if (rf.mServingURL != null) { set("s", rf.mServingURL); }
        }

        public String getBlobURL(String libUUID) {
            // A blob key is enough on its own. Without one, the file is addressed by uid and
            // library. The library id's bytes are Base64-encoded, form-escaped and prefixed with
            // the literal text "base64".
            if (blobKey != null) {
                return MementoAPI.GET.getMementoCloudBlobURL() + "?blob=" + blobKey;
            } else {
                return MementoAPI.GET.getMementoCloudBlobURL() + "?uid=" + uid +
                        "&lib=base64" + UrlEscapers.urlFormParameterEscaper().escape(
                                Base64.getEncoder().encodeToString(libUUID.getBytes()));
            }
        }


        public String getURL(String size, String libUUID) {
            // A file that exists at path on this machine wins over any remote address.
            File file = new File(path);
            if (file.exists()) {
                return file.getPath();
            }
            // The serving URL is used only when a size is also given; servingURL "X" with size
            // "200" gives "X=s200". In all other cases the blob URL is used.
            if (servingURL != null && size != null) {
                return servingURL + "=s" + size;
            } else {
                return getBlobURL(libUUID);
            }
        }

        public long getSize() {
            return size;
        }
    }
}
