/*
 * Number cell editor for real values that uses a DoubleTextField with RealFieldController.format;
 * Enter commits the field's double value only once FieldTableColumn.isValid accepts it, and the
 * event is consumed.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;

import javafx.scene.control.TextField;
import javafx.util.StringConverter;

public class RealTableCell<E> extends NumberTableCell<E>  {


    public RealTableCell(StringConverter<Number> stringConverter) {
        super(stringConverter);
    }

    @Override
    protected void setNumberToInput(TextField numberInput, Number number) {
        ((DoubleTextField)numberInput).setNumberValue(number);
    }

    @Override
    protected TextField createNumberInput() {
        DoubleTextField field = new DoubleTextField(null, RealFieldController.format);
        field.setOnAction((e) -> {
            if (FieldTableColumn.isValid(this, field)) {
                commitEdit(field.getDoubleValue());
                e.consume();
            }
        });
        return field;
    }
}
