/*
 * Tree table cell that edits a field template's usage role with a choice box. Editing starts only
 * on rows whose value is a FieldTemplate, and the roles offered come from that field's controller.
 * Picking a role in the box immediately sets it on the template and commits the edit.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldUsage;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TreeTableCell;

public class FieldRoleTreeTableCell extends TreeTableCell<Object, FieldUsage> {
    private ChoiceBox<FieldUsage> choiceBox;

    @Override
    protected void updateItem(FieldUsage item, boolean empty) {
        super.updateItem(item, empty);

        // Empty rows show nothing. Editing rows keep the choice box in sync with the current item.
        // All other rows show the role's toString.
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        }
        else if (isEditing()) {
            if (choiceBox != null) {
                choiceBox.getSelectionModel().select(getItem());
            }
            setText(null);
            setGraphic(choiceBox);
        }
        else {
            setText(item != null ? item.toString() : null);
            setGraphic(null);
        }
    }

    private FieldTemplate getCellFieldTemplate(){
        Object value = getTreeTableRow().getTreeItem().getValue();
        return value instanceof FieldTemplate ? (FieldTemplate) value : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void startEdit() {
        FieldTemplate field = getCellFieldTemplate();
        // Rows that hold anything other than a FieldTemplate cannot be edited.
        if (field == null)
            return;

        // The choice box is created once per cell and reused. It is given a fresh item list on
        // each edit because different fields can offer different roles.
        if (choiceBox == null) {
            choiceBox = new ChoiceBox<>();
            choiceBox.setMaxWidth(Double.MAX_VALUE);
            choiceBox.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
                // Only selections made while the cell is editing are written back, so setting the
                // items and pre-selecting the role programmatically never commits.
                if (isEditing()) {
                    getCellFieldTemplate().setUsage(newValue);
                    commitEdit(newValue);
                }
            });
        }
        choiceBox.setItems(FXCollections.observableArrayList(field.getController().listRoles()));
        // This selection happens before super.startEdit(), while isEditing() is still false, so it
        // does not trigger the commit listener above.
        choiceBox.getSelectionModel().select(getItem());

        super.startEdit();
        setText(null);
        setGraphic(choiceBox);

    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem() != null ? getItem().toString() : null);
        setGraphic(null);
    }

}
