/*
 * A list cell that shows a field template by its title, with the field type in brackets after it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ListCell;

/**
 * Shows a field template as its title followed by its field type.
 */
public class SimpleFieldTemplateListCell extends ListCell<FieldTemplate> {

    @Override
    protected void updateItem(FieldTemplate item, boolean empty) {
        super.updateItem(item, empty);
        // The controller's title is a resource key, so the type name shown is the text
        // CommonStrings returns for that key.
        setText(empty || item == null ? null :
                item.getTitle() + " (" + CommonStrings.getString(item.getController().getTitle()) + ")");
    }
}
