/*
 * Cell for a Double duration, edited with a DurationTextField limited to the
 * minAccuracy–maxAccuracy unit range. Outside editing the value is shown through the given
 * StringConverter, and a null item shows no text. The editor is built on the first edit and
 * reused. On later edits, and on item updates while editing, its value is reset to the item, or 0
 * when the item is null.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.units.TimeUnits;

import javafx.geometry.Insets;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Ячейка таблицы для редактирования длительности
 */
public class DurationTableCell<E> extends FieldTableCell<E, Double> {

    /**
     * Both accuracy fields are public, but they are read only when the editor is first built.
     * Changing them afterwards does not affect an existing editor.
     */
    public TimeUnits maxAccuracy;
    public TimeUnits minAccuracy;
    private DurationTextField durationEditor;
    private StringConverter<Double> stringConverter;

    public DurationTableCell(TimeUnits minAccuracy, TimeUnits maxAccuracy, StringConverter<Double> stringConverter) {
        this.maxAccuracy = maxAccuracy;
        this.minAccuracy = minAccuracy;
        this.stringConverter = stringConverter;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;

        if (durationEditor == null) {
            // The anonymous subclass adjusts each inner text field: zero padding, a right margin
            // of 5 in its GridPane, and Enter as the commit key.
            durationEditor = new DurationTextField(minAccuracy, maxAccuracy, getItem() != null ? getItem() : 0) {
                @Override
                protected void onCustomizeTextField(CustomTextField customTextField) {
                    customTextField.setPadding(new Insets(0, 0, 0, 0));
                    GridPane.setMargin(customTextField, new Insets(0, 5, 0, 0));
                    customTextField.setOnAction(event -> {
                        // One invalid inner field blocks the commit and leaves the cell editing.
                        if (durationEditor.getTextFields().stream().anyMatch(c -> !isValid(c)))
                            return;

                        // Inside the anonymous subclass, getValue() resolves to the
                        // DurationTextField's own value, not the cell's.
                        commitEdit(getValue());
                    });
                }
            };
            // Every inner text field gets the cell's validator.
            durationEditor.getTextFields().forEach(this::validator);
            durationEditor.setMinWidth(getWidth() - getGraphicTextGap() * 2.0);
        } else {
            durationEditor.setValue(getItem() != null ? getItem() : 0);
        }

        super.startEdit();
        setText(null);
        setGraphic(durationEditor);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setText(getItem() != null ? stringConverter.toString(getItem()) : null);
    }

    @Override
    public void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (durationEditor != null) {
                durationEditor.setValue(getItem() != null ? getItem() : 0);
            }
            setText(null);
            setGraphic(durationEditor);
        } else {
            setText(getItem() != null ? stringConverter.toString(getItem()) : null);
            setGraphic(null);
        }
    }

}
