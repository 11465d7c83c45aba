/*
 * Implemented by property items whose editor FieldsPropertyEditorFactory takes from the item
 * itself.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property sheet item that builds its own editor.
 */
public interface IPropertyEditorCreater {
    PropertyEditor<?> createEditor();
}
