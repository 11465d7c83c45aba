/*
 * Shared edit and display logic for date cells. On the first edit a subclass builds the picker
 * through createDatePicker, and the picker is kept for later edits. Afterwards the item reaches
 * the picker only through setDatePickerValue, wrapped in the settingValue flag. Outside editing
 * the item is shown as text through format, which subclasses may override; a null item shows as an
 * empty string.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.scene.control.ComboBoxBase;

import org.jetbrains.annotations.NotNull;

/**
 * ячейка вывода даты
 */
public abstract class DateTableCellBase<E> extends FieldTableCell<E, Date> {
    private ComboBoxBase<? extends Temporal> datePicker;
    private DateFormat dateFormat;
    /**
     * True while the cell itself writes its item into the picker, so that a subclass's value
     * listener can tell that from a user's change.
     */
    protected boolean settingValue;


    public DateTableCellBase(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;

        // A new picker is built from the current item by the subclass, so only a reused picker
        // needs the item written into it.
        if (datePicker == null) {
            datePicker = createDatePicker();
            validator(datePicker);
            datePicker.setMinWidth(getWidth() - getGraphicTextGap() * 2.0);
        } else {
            showItemInPicker();
        }

        super.startEdit();
        setText(null);
        setGraphic(datePicker);
    }

    protected abstract ComboBoxBase<? extends Temporal> createDatePicker();

    protected abstract void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date value);

    /**
     * The flag is cleared in finally, so an exception in the subclass hook cannot leave it set. If
     * it stayed set, listeners would ignore every later user change.
     */
    private void showItemInPicker() {
        settingValue = true;
        try {
            setDatePickerValue(datePicker, getItem());
        } finally {
            settingValue = false;
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem() != null ? format(getItem()) : "");
        setGraphic(null);
    }

    @NotNull
    protected String format(Date date) {
        // Called for every non-null item shown as text, so dateFormat must not be null.
        return dateFormat.format(date);
    }

    @Override
    public void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            // Keeps the open picker in step when the row's item changes during an edit.
            if (datePicker != null) {
                showItemInPicker();
            }
            setText(null);
            setGraphic(datePicker);
        } else {
            setText(getItem() != null ? format(getItem()) : "");
            setGraphic(null);
        }
    }

}
