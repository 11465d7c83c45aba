/*
 * Edits a field's validation rule in a property sheet using a "..." button and a label that
 * describes the current rule. createEditor wraps a ValidationChoiceEditor whose validationProperty
 * is both the observed value and the setValue target. The button opens ValidationDialog on the
 * current rule, or on a fresh rule built from the template controller's filter defaults, and
 * stores the result. A listener rewrites the label after every change. The template supplies both
 * the default rules and the text of each description.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.ValidationDialog;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class ValidationPropertyItem extends FieldPropertyItem<FieldValidationRule> implements IPropertyEditorCreater {
    private FieldTemplate template;

    public ValidationPropertyItem(String name, FieldTemplate template, FieldValidationRule value,
                                  Consumer<FieldValidationRule> saver) {
        super(name, FieldValidationRule.class, value, saver);
        // Kept so that each editor can build default rules and describe rules for this field.
        this.template = template;

    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<FieldValidationRule, ValidationChoiceEditor>(this, new ValidationChoiceEditor(template)) {
            @Override
            public void setValue(FieldValidationRule value) {
                getEditor().validationProperty.set(value);
            }

            @Override
            protected ObservableValue<FieldValidationRule> getObservableValue() {
                return getEditor().validationProperty;
            }
        };
    }

    public static class ValidationChoiceEditor extends HBox {

        private SimpleObjectProperty<FieldValidationRule> validationProperty = new SimpleObjectProperty<>();

        private FieldTemplate template;

        public ValidationChoiceEditor(FieldTemplate template){
            super(10);
            this.template = template;

            setAlignment(Pos.CENTER_LEFT);

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);
            getChildren().add(button);

            // The label is built before the listener exists, so its first text comes from the
            // still-null property and reads "none".
            Label label = new Label(getPropertyItemDescription());
            // Lets the label take the width left over after the button.
            label.setMaxWidth(Integer.MAX_VALUE);
            getChildren().add(label);
            HBox.setHgrow(label, Priority.ALWAYS);


            validationProperty.addListener((observable, oldValue, newValue) -> {
                label.setText(getPropertyItemDescription());
            });
        }

        private String getPropertyItemDescription() {
            // A null rule shows the localized "none", and any other rule's inner rule describes
            // itself against the template.
            return validationProperty.get() == null ?
                    CommonStrings.getString("none") :
                    validationProperty.get().getRule().description(template);
        }

        protected void edit() {
            // When there is no rule yet, the dialog starts from the filter's default rules with a
            // null second argument.
            ValidationDialog filterDialog = new ValidationDialog(validationProperty.get() != null ? validationProperty.get() :
                    new FieldValidationRule(this.template.getController().getFilter().createDefaultRules(), null),
                        this.template
            );

            filterDialog.showAndWait().ifPresent(validation -> {
                // A dialog result whose inner rule is null clears the property, so the label falls
                // back to "none". Cancelling keeps the old rule.
                validationProperty.set(validation.getRule() == null ? null : validation);
            });
        }
    }
}
