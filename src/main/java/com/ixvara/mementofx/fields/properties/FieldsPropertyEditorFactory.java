/*
 * Property editor factory that takes the editor from items implementing IPropertyEditorCreater and
 * otherwise falls back to the ControlsFX defaults for the item's type.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Editor factory of the field property sheets. Items that build their own editor use it; the
 * others get the ControlsFX default editor for their type.
 */
public class FieldsPropertyEditorFactory extends DefaultPropertyEditorFactory {

    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        // Checked first, so an item's own editor wins even when its type has a default editor.
        if (item instanceof IPropertyEditorCreater) {
            return ((IPropertyEditorCreater) item).createEditor();
        }
        return super.call(item);
    }
}
