/*
 * Property sheet item holding a free-text unit qualifier, edited in a plain text field. Its editor
 * is shown only while the externally supplied binding is true, so the field appears only when a
 * custom unit is chosen.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.IPropertyEditorCreater;

import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Свойство конструктора полей, название квалификатора значения единицы измерения.
 */

public class UnitMeasureCustomPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    /**
     * Decides both visibility and layout participation of every editor this item creates.
     */
    private BooleanBinding isSelectedCustomUnit;

    public UnitMeasureCustomPropertyItem(String value, BooleanBinding isSelectedCustomUnit, Consumer<String> saver) {
        // The item is created without a name, and edits are passed to the saver.
        super(null, String.class, value, saver);

        this.isSelectedCustomUnit = isSelectedCustomUnit;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        CustomUnitPropertyEditor propertyEditor = new CustomUnitPropertyEditor(this);
        // Binding managed as well as visible makes the hidden field take no layout space, so the
        // sheet closes the gap instead of leaving a blank row.
        propertyEditor.getEditor().visibleProperty().bind(isSelectedCustomUnit);
        propertyEditor.getEditor().managedProperty().bind(isSelectedCustomUnit);
        return propertyEditor;
    }

    /**
     * Поле ввода пользовательского квалификатора значения UnitMeasure.
     */
    public static class CustomUnitPropertyEditor extends AbstractPropertyEditor<String, TextField> {
        /**
         * Default Instantiates a new property editor.
         *
         * @param property the property
         */
        public CustomUnitPropertyEditor(PropertySheet.Item property) {
            // The editor control is a new text field, so each call to createEditor builds a
            // separate field.
            super(property, new TextField());
        }

        @Override
        protected ObservableValue<String> getObservableValue() {
            // AbstractPropertyEditor watches this text property, so each keystroke is pushed back
            // into the property item.
            return getEditor().textProperty();
        }

        @Override
        public void setValue(String s) {
            // Writes the item's value into the field; null goes straight to setText.
            getEditor().setText(s);
        }
    }

}
