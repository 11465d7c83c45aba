/*
 * Provides an editable table cell whose value is a list, edited by checking items of a fixed
 * choice list in a ControlsFX CheckComboBox. Outside editing, the cell shows the values as text
 * joined by commas through the converter. startEdit builds the box on first use, checks the
 * current values and shows it, and hiding the popup commits the checked items. Subclasses can
 * adjust the box in onCustomizeChoiceBox, which runs before the converter is applied.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.utils.TextUtils;

import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

public class CheckComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>> {
    private final ObservableList<T> items;
    private CheckComboBox<T> choiceBox;
    private StringConverter<T> converter;

    public CheckComboBoxTableCell(StringConverter<T> converter, final ObservableList<T> items) {

        this.items = items;
        // With no converter given, it falls back to one built from Object::toString.
        this.converter = converter != null ? converter : TextUtils.creteStringConverter(Object::toString);
    }

    @Override
    public void startEdit() {
        // Editing starts only if the cell, its table and its column all allow it.
        if (! isEditable()
                || ! getTableView().isEditable()
                || ! getTableColumn().isEditable()) {
            return;
        }
        if (choiceBox == null) {
            choiceBox = new CheckComboBox<>(items);

            choiceBox.setMaxWidth(Double.MAX_VALUE);
            // The box ignores the mouse while its popup is open, and the hidden handler turns
            // mouse input back on.
            choiceBox.addEventHandler(ComboBox.ON_SHOWN, event -> choiceBox.setMouseTransparent(true));
            choiceBox.addEventHandler(ComboBox.ON_HIDDEN, event -> {
                if (isEditing()) {
                    // Hiding the popup is the commit point, and the isEditing check stops a popup
                    // that closes after a cancel from committing.
                    commitEdit(choiceBox.getCheckModel().getCheckedItems());
                }
                choiceBox.setMouseTransparent(false);

            });

            choiceBox.addEventHandler(KeyEvent.KEY_TYPED, keyEvent -> {
                final KeyCode code = keyEvent.getCode();
                // Escape cancels the edit. KEY_TYPED events normally carry KeyCode.UNDEFINED, so
                // typing any character also cancels.
                if (code.equals(KeyCode.UNDEFINED) || code.equals(KeyCode.ESCAPE)) {
                    cancelEdit();
                }
            });
            onCustomizeChoiceBox(choiceBox);
            if (converter != null) {
                choiceBox.setConverter(converter);
            }
        }
        // The box is reused across edits and rows, so old checks are cleared before the cell's
        // current values are checked.
        choiceBox.getCheckModel().clearChecks();
        getItem().forEach(i->choiceBox.getCheckModel().check(i));
        super.startEdit();
        setText(null);
        setGraphic(choiceBox);
    }

    protected void onCustomizeChoiceBox(CheckComboBox<T> choiceBox) {
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItemText());
        setGraphic(null);
    }

    private String getItemText() {
        // For values a and b this gives "a, b", and an empty list gives an empty string.
        return getItem().stream().map(t->converter.toString(t)).collect(Collectors.joining(", "));
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (choiceBox != null) {
                choiceBox.getCheckModel().clearChecks();
                getItem().forEach(i->choiceBox.getCheckModel().check(i));
            }
            setText(null);
            setGraphic(choiceBox);
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }

    public ObservableList<T> getItems() {
        return items;
    }
}
