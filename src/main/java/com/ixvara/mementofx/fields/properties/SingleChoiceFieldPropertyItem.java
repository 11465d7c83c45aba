/*
 * Edits a value chosen from a fixed observable list through a combo box in a property sheet. The
 * item keeps the allowed values and a converter and hands them to each SingleChoiceEditor it
 * creates. The sheet reads the selected item as the value and writes values back by selecting
 * them.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.utils.SimpleTitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

public class SingleChoiceFieldPropertyItem<T> extends FieldPropertyItem<T> implements IPropertyEditorCreater {

    /**
     * A shared, localized "none" entry that callers may place in a list of allowed values.
     */
    public static SimpleTitledObject noneItem = new SimpleTitledObject(CommonStrings.getString("none"));

    private ObservableList<T> allowValues;
    private StringConverter<T> converter;

    public SingleChoiceFieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver, ObservableList<T> allowValues,
                                         StringConverter<T> converter) {
        super(name, type,  value, saver);
        this.allowValues = allowValues;
        this.converter = converter;
    }

    @Override
    public SingleChoiceEditor createEditor() {
        return new SingleChoiceEditor(this, allowValues, converter);
    }


    /**
     * Raw types let one editor class serve any element type T.
     */
    public static class SingleChoiceEditor extends AbstractPropertyEditor<Object, ComboBox> {

        public SingleChoiceEditor(PropertySheet.Item property, ObservableList allowValues, StringConverter converter) {
            super(property, new ComboBox());
            // The list is set as given, so later changes to allowValues show up in the combo box.
            getEditor().setItems(allowValues);
            getEditor().setConverter(converter);
        }

        @Override
        protected ObservableValue getObservableValue() {
            // The selected item itself is the edited value, and the converter only affects the
            // text shown for it.
            return getEditor().getSelectionModel().selectedItemProperty();
        }

        @Override
        public void setValue(Object value) {
            getEditor().getSelectionModel().select(value);
        }
    }
}
