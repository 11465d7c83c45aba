/*
 * Shows a table of a library's fields with a permission choice per field, and keeps a shared list
 * of FieldRightModel3 entries in step with it. Each row pairs a field with its existing entry,
 * matched by field number. Choosing -1 (default) removes the entry; 0 or 1 creates or updates it.
 * The list passed to init is modified in place, so its owner sees every change directly.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.VBox;

public class EditFieldPermissionsController extends VBox {

    public TableView<FieldPermissionItem> fieldPermissionsTable;
    public TableColumn<FieldPermissionItem, String> fieldName;
    public TableColumn<FieldPermissionItem, Integer> fieldPermission;

    private ObservableList<FieldRightModel3> fieldsPermissions;

    public void init(String libUUID, ObservableList<FieldRightModel3> fieldsPermissions) {
        this.fieldsPermissions = fieldsPermissions;
        fieldPermissionsTable.setItems(FXCollections.observableArrayList(ModelUtils.getFields(libUUID)
                .stream()
                .map(f -> new FieldPermissionItem(f, findFieldPermission(f)))
                .collect(Collectors.toList())));


        fieldName.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().field.getTitle()));
        // Rows without an entry show -1, the default choice.
        fieldPermission.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().permission != null ? cellData.getValue().permission.getRight() : -1));

        // The offered values are -1, 0 and 1. 0 reads as invisible, 1 as read-only, and any other
        // value as default.
        fieldPermission.setCellFactory(ChoiceBoxTableCell.forTableColumn(TextUtils.creteStringConverter(object -> {
            if (object.intValue() == 0) return CommonStrings.getString("field.permission.invisible");
            else if (object.intValue() == 1) return CommonStrings.getString("field.permission.readonly");
            return CommonStrings.getString("field.choice.default");
        }), -1, 0, 1));

        fieldPermission.setOnEditCommit(event -> {
            // The old entry is looked up before setPermission changes the row. When the row
            // already had an entry, setPermission updates that same object, so the last branch
            // puts it back at its own index.
            FieldRightModel3 oldPermission = findFieldPermission(event.getRowValue().field);
            FieldRightModel3 permission = event.getRowValue().setPermission(event.getNewValue());
            // Examples: going from 0 to -1 removes the entry, and going from -1 to 1 adds a new
            // entry with right 1. If both are null, nothing changes.
            if (permission == null && oldPermission != null) {
                fieldsPermissions.remove(oldPermission);
            } else if (permission != null && oldPermission == null) {
                fieldsPermissions.add(permission);
            } else if (permission != null && oldPermission != null) {
                fieldsPermissions.set(fieldsPermissions.indexOf(oldPermission), permission);
            }
        });
    }

    private FieldRightModel3 findFieldPermission(FieldTemplate field) {
        // Returns the first entry with a matching number, or null if there is none.
        return fieldsPermissions.stream()
                    .filter(f -> f.mNumber == field.getNumber())
                    .findFirst().orElse(null);
    }

    private static class FieldPermissionItem {
        private FieldTemplate field;
        private FieldRightModel3 permission;

        public FieldPermissionItem(FieldTemplate field, FieldRightModel3 permission) {
            this.field = field;
            this.permission = permission;
        }

        /**
         * Returns the row's current entry, where null means default. A value below -1 changes
         * nothing.
         */
        public FieldRightModel3 setPermission(int value) {
            if (value == -1) {
                if (permission != null) permission = null;
            } else if (value >= 0){
                if (permission == null) permission = new FieldRightModel3(field.getNumber(), value);
                else
                    permission.setRight(value);
            }
            return permission;
        }
    }
}
