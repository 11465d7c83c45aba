/*
 * Base for number cells edited in a text field. Subclasses supply the field and the way a Number
 * is written into it; this class handles starting, cancelling and display. The field is built on
 * the first edit, validated through FieldTableColumn, and reused after that. Outside editing the
 * value is shown through the StringConverter, and a null item shows as an empty string.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

/**
 * ячейка таблицы для редактирования числовых значений
 */
public abstract class NumberTableCell<E> extends TableCell<E, Number> {

    private TextField numberInput;
    private StringConverter<Number> stringConverter;

    public NumberTableCell(StringConverter<Number> stringConverter) {
        this.stringConverter = stringConverter;
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;

        if (numberInput == null) {
            numberInput = createNumberInput();

            FieldTableColumn.validator(this, numberInput);

            numberInput.setMinWidth(getWidth() - getGraphicTextGap()*2);
            // Releasing Escape in the field cancels the edit.
            numberInput.setOnKeyReleased(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                }
            });
        }

        // A null item is loaded into the field as 0, so editing an empty value starts from 0.
        setNumberToInput(numberInput, getItem() != null ? getItem() : 0);

        super.startEdit();
        setText(null);
        setGraphic(numberInput);
        // The text is selected and focused, so typing replaces the old value at once.
        numberInput.selectAll();
        numberInput.requestFocus();
    }

    /**
     * Receives the item, or 0 when the item is null, and never receives null from this class.
     */
    protected abstract void setNumberToInput(TextField numberInput, Number item) ;

    protected abstract TextField createNumberInput() ;

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem() != null ? stringConverter.toString(getItem()) : "");
        // Drops the input field so the converted text shows again.
        setGraphic(null);
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (numberInput != null) {
                setNumberToInput(numberInput, getItem() != null ? getItem() : 0);
            }
            setText(null);
            setGraphic(numberInput);
        } else {
            setText(getItem() != null ? stringConverter.toString(getItem()) : "");
            setGraphic(null);
        }
    }
}
