/*
 * A table cell that passes its editor controls to FieldTableColumn's static validation, with
 * itself as the cell.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;

/**
 * Table cell of a FieldTableColumn, with the column's validation for its editor controls.
 */
public class FieldTableCell<E, T> extends TableCell<E, T> {

    protected void validator(Control control) {
        FieldTableColumn.validator(this, control);
    }

    protected boolean isValid(Control control) {
        return FieldTableColumn.isValid(this, control);
    }
}
