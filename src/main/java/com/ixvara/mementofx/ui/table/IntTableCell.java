/*
 * Integer variant of NumberTableCell. It edits through an IntegerTextField and writes the item
 * into it truncated to an int, so 3.7 appears as 3.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.IntegerTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * ячейка таблицы для редактирования целочисленных чисел
 */
public class IntTableCell<E> extends NumberTableCell<E> {

    public IntTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    @Override
    protected void setNumberToInput(TextField numberInput, Number item) {
        numberInput.setText(String.valueOf(item.intValue()));
    }

    @Override
    protected TextField createNumberInput() {
        IntegerTextField edit = new IntegerTextField();
        edit.setOnAction(event -> {
            // Enter commits the field's int value only when FieldTableColumn's check passes, and
            // consumes the event only in that case. Otherwise the event is left unconsumed and the
            // cell keeps editing.
            if (FieldTableColumn.isValid(this, edit)) {
                commitEdit(edit.getIntValue());
                event.consume();
            }
        });
        return edit;
    }
}
