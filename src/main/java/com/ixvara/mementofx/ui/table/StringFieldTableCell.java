/*
 * Text cell for strings that adds three things to the TextField supplied by TextFieldTableCell:
 * the column validator, an Enter handler that commits only valid input, and optional
 * autocompletion. decoratedField remembers the last field decorated, so the validator and
 * completion binding are attached only when a different field appears. The Enter handler is set
 * again on every edit.
 */
package com.ixvara.mementofx.ui.table;

import java.util.Collection;

import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldTableCell<E> extends TextFieldTableCell<E, String> {

    /**
     * Null when built with the no-argument constructor, which leaves the field without
     * autocompletion.
     */
    Callback<AutoCompletionBinding.ISuggestionRequest,Collection<String>> suggestionProvider;

    // The text field that already carries the validator and completion binding.
    private TextField decoratedField;

    public StringFieldTableCell() {
        super(new DefaultStringConverter());
    }

    public StringFieldTableCell(Callback<AutoCompletionBinding.ISuggestionRequest,Collection<String>> suggestionProvider) {
        super(new DefaultStringConverter());
        this.suggestionProvider = suggestionProvider;
    }


    @Override
    public void startEdit() {
        super.startEdit();

        if (isEditing()) {
            if (getGraphic() instanceof TextField) {
                TextField textField = (TextField)getGraphic();
                // Compared by identity: a field other than the last one seen gets the validator
                // and completion binding again.
                boolean firstUse = textField != decoratedField;
                decoratedField = textField;
                if (firstUse)
                    FieldTableColumn.validator(this, textField);
                // setOnAction replaces any earlier handler, so setting it on every edit does not
                // stack handlers.
                textField.setOnAction(event -> {
                    if (FieldTableColumn.isValid(this, textField)) {
                        commitEdit(this.getConverter().fromString(textField.getText()));
                        event.consume();
                    }
                });
                //но не биндим если подсказчик не задан
                if (firstUse && suggestionProvider != null)
                    TextFields.bindAutoCompletion(textField, suggestionProvider);
            }
        }
    }
}
