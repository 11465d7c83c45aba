/*
 * Extends the text tree table cell so that leaving the text field also ends the edit with a
 * commit. The focus listener goes on the text field the cell reuses, and a marker in the field's
 * properties keeps it from being added on every startEdit.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.util.StringConverter;

/**
 * Text tree table cell that also commits its edit when the text field loses focus, not only on
 * Enter.
 */
public class AutoCommitTextTreeTableCell<S, T> extends TextFieldTreeTableCell<S, T> {

    public AutoCommitTextTreeTableCell(StringConverter<T> converter) {
        super(converter);
    }

    @Override
    public void startEdit() {
        super.startEdit();

        // super.startEdit may refuse to edit; the text field exists only while editing.
        if (isEditing() && getGraphic() instanceof TextField) {
            TextField textField = (TextField) getGraphic();
            // The cell reuses its text field, so the listener is set only once.
            if (textField.getProperties().get(AutoCommitTextTreeTableCell.class) == null) {
                textField.getProperties().put(AutoCommitTextTreeTableCell.class, Boolean.TRUE);
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // The isEditing check stops a second commit when Enter or Escape has already
                    // ended the edit before the focus moved.
                    if (!newValue && isEditing()) {
                        // The same converter the cell uses on Enter turns the text back into a
                        // value.
                        commitEdit(getConverter().fromString(textField.getText()));
                    }
                });
            }
        }
    }
}
