/*
 * Base for fields that store a list of URIs, each turned into a titled object by the subclass's
 * getURIObject. Reading, card views and edit nodes skip URIs that resolve to null, and titles
 * serve as the field's string values and sort key. Each edit node carries its URI as user data,
 * which getEditedObjects reads back. Table edits turn objects back into URIs through getObjectURI
 * before saveURI stores them.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public abstract class ObjectFieldControllerBase<T extends ITitledObject> extends FieldControllerURIBase implements IIndexField,
        ICalcValue, IMultipleValuesFieldType {

    protected abstract T getURIObject(URI uri);

    public List<T> getObjects(EntryField field) {
        // URIs that resolve to null are dropped, so the list can be shorter than the stored URI
        // list.
        return getListURI(field).stream()
                .map(this::getURIObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<T> getEditedObjects(Node editView) {
        Pane pane = findChildContainer(editView);
        // One entry per child node, in display order, resolved from each node's URI user data;
        // with no container the result is an empty list.
        return pane != null ? pane.getChildren().stream()
                .map(node -> getURIObject((URI) node.getUserData()))
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    @Override
    protected String getStringValue(URI uri) {
        T obj = getURIObject(uri);
        return obj != null ? obj.getTitle() : null;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        T obj = getURIObject(uri);
        // Returning null for an unresolved URI means no node is shown for it.
        return obj != null ? createObjectViewNode(field, obj, parent) : null;
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        T obj = getURIObject(uri);
        if (obj != null) {
            Node res = createObjectEditNode(field, obj, parent);
            // The URI is kept on the node so getEditedObjects can map it back to its object.
            res.setUserData(uri);
            addContextMenu(parent, res);
            return res;
        }
        return null;
    }

    protected abstract Node createObjectViewNode(EntryField field, T obj, Pane parent);

    protected Node createObjectEditNode(EntryField field, T obj, Pane parent){
        // The view node must be a Region for the width cap of 263 to be applied.
        Region viewNode = (Region) createObjectViewNode(field, obj, parent);
        viewNode.setMaxWidth(263);
        return viewNode;
    }

    @Override
    public int compare(EntryField lhs, EntryField rhs) {
        String lhsV = getStringValue(lhs);
        String rhsV = getStringValue(rhs);
        // Orders by displayed text rather than by URI.
        return TextUtils.compareWithCollator(lhsV, rhsV);
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        return getObjects(field).stream().map(ITitledObject::getTitle).collect(Collectors.toList());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder(){
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary localLibrary) {
        FieldTableColumn<List<T>> column = new FieldTableColumn<>(field);
        // The cell value is the resolved object list of the row's entry field, found by the
        // template's uuid.
        column.setCellValueFactory(cellData -> new SimpleObjectProperty<>(getObjects(cellData.getValue().getField(field.getUuid()))));
        column.setCellFactory(cell -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(localLibrary, field,
                (e, f) -> saveURI(f, e.stream().map(this::getObjectURI))));
        return column;
    }

    protected abstract URI getObjectURI(T obj);

    protected abstract ObjectsTableCell<Entry, T> createTableCell(FieldTemplate field);
}
