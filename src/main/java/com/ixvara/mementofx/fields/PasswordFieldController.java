/*
 * Provides a string-backed password field type. Editing uses a masked PasswordTextField, and the
 * card view shows a fixed mask that reveals the stored value when clicked. Table columns render
 * through PasswordTableCell, and a cell edit commit writes the text back through setTextToContent.
 * Default-value options and uniqueness are turned off, and the field is always single-line.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.controls.PasswordTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.PasswordTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class PasswordFieldController extends StringFieldAdvController {
    /**
     * The mask has a fixed length, so it never shows how long the real password is.
     */
    private static final String PASS_HIDE_STRING = "*******";

    public String getTitle() {
        return "field.type.pass";
    }

    public String getCode() {
        return "ft_psw";
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    @Override
    protected boolean isSingleLine(FieldTemplate field) {
        return true;
    }

    @Override
    public Node createCardEdit(final EntryField field, Pane parent) {
        PasswordTextField passField = new PasswordTextField();
        passField.setText(getStringValue(field));
        setEditWidth(field, passField);
        passField.setPromptText(field.getTemplate().getHint());
        return passField;
    }

    @Override
    public Node createCardView(EntryField field, Pane maxSizePane) {
        // The cast relies on the superclass building a Label for the card view, which is then
        // reused with masked text.
        Label label = (Label)super.createCardView(field, maxSizePane);
        label.setText(PASS_HIDE_STRING);
        // clicking toggles between the masked text and the real value
        label.setOnMouseClicked(event -> {
            // The real value is read from the field on each reveal rather than captured when the
            // view was built.
            label.setText(PASS_HIDE_STRING.equals(label.getText()) ? getStringValue(field) : PASS_HIDE_STRING);
        });
        return label;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(final FieldTemplate field, final LocalLibrary library) {
        final FieldTableColumn<String> column = new FieldTableColumn<>(field);
        // The cell value is the raw stored string; hiding it is left to PasswordTableCell.
        column.setCellValueFactory(given -> new SimpleObjectProperty<>(given.getValue().getField(field.getUuid()).getStringValue()));
        column.setCellFactory(given -> new PasswordTableCell<>());
        // Committed cell text is written back to the entry content by setTextToContent, run
        // through the library's edit handler.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v,inst) -> setTextToContent(inst, v)));
        return column;
    }
}
