/*
 * Edits a field's object limit with a combo box plus an integer text field, where
 * Integer.MAX_VALUE means no limit. createEditorNode builds the controls and tags them with ids.
 * The editor's setValue and getObservableValue find the controls again by those ids, so the ids
 * must stay in step. The observed value is an integer binding over the combo selection and the
 * text.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class MaximumObjectsFieldProperty extends FieldPropertyItem<Integer> implements IPropertyEditorCreater {

    public MaximumObjectsFieldProperty(final Integer value, final Consumer<Integer> saver) {
        // The name serves as the property key, and values are typed as int.
        super("maximum_objects", int.class, value, saver);
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<Integer, Node>(this, createEditorNode()) {
            @Override
            public void setValue(Integer value) {
                ComboBox<Integer> comboBox = (ComboBox<Integer>) getEditor().lookup("#limit");
                TextField textField = (TextField) getEditor().lookup("#limit_value");

                // Index 0 is the unlimited choice and index 1 the limited one. For 5 the combo
                // selects 1 and the text shows "5". For Integer.MAX_VALUE it selects 0 and the
                // hidden text resets to "1".
                comboBox.getSelectionModel().select(value == Integer.MAX_VALUE ? 0 : 1);
                textField.setText(value == Integer.MAX_VALUE ? "1" : value.toString());
            }

            @Override
            protected ObservableValue<Integer> getObservableValue() {
                ComboBox<Integer> comboBox = (ComboBox<Integer>) getEditor().lookup("#limit");
                TextField textField = (TextField) getEditor().lookup("#limit_value");

                // Recomputed whenever the selection or the text changes. With index 1 and text
                // "25" the value is 25. Text that does not parse, such as "", yields
                // Integer.MAX_VALUE, which is the same as unlimited.
                ObservableValue<Integer> binding = Bindings.createIntegerBinding(() -> comboBox.getSelectionModel().getSelectedIndex() == 0 ?
                                Integer.MAX_VALUE :
                                NumberUtils.toInt(textField.getText(), Integer.MAX_VALUE)
                        , comboBox.getSelectionModel().selectedItemProperty(), textField.textProperty()).asObject();
                // Kept on the editor node so the binding lives as long as the editor does.
                getEditor().getProperties().put("limit_binding", binding);
                return binding;
            }
        };
    }

    private Node createEditorNode() {
        ComboBox<Integer> comboBox = new ComboBox<>();
        // The items are the indexes 0 and 1, and the converter turns each into the resource key
        // "field.property.maximum_objects.0" or ".1" for its label.
        comboBox.setItems(FXCollections.observableArrayList(0, 1));
        comboBox.setConverter(TextUtils.creteStringConverter(v -> CommonStrings.getString("field.property.maximum_objects." + v )));
        comboBox.setId("limit");
        // A large preferred width together with ALWAYS grow lets both controls share the row's
        // width.
        comboBox.setPrefWidth(1200);
        HBox.setHgrow(comboBox, Priority.ALWAYS);

        IntegerTextField textField = new IntegerTextField("1");
        // The number field shows only while item 1 is selected, and binding managed to visible
        // makes the hidden field give up its layout space.
        textField.visibleProperty().bind(comboBox.getSelectionModel().selectedItemProperty().isEqualTo(1));
        textField.managedProperty().bind(textField.visibleProperty());
        textField.setId("limit_value");
        textField.setPrefWidth(1200);
        HBox.setHgrow(textField, Priority.ALWAYS);

        HBox hBox = new HBox(5, comboBox, textField);
        return hBox;
    }

}
