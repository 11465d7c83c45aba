/*
 * Default methods that let a field type load, edit and show a validation rule stored in its JSON
 * options. getValidationRule parses the stored rule through the field's own controller.
 * addValidationProperty puts a property sheet item on the builder that writes the rule back.
 * showValidationMessage marks the edit node's control with a ControlsFX graphic decoration.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.ValidationPropertyItem;
import com.ixvara.mementofx.filters.FieldValidationRule;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;

/**
 * A field type whose value can be checked on save against a rule of the field's filter. The rule
 * is kept in the "validation" of the field's JSON options.
 */
public interface IValidatedField {

    /**
     * Null when the field has no validation.
     */
    default FieldValidationRule getValidationRule(FieldTemplate template) {
        // Parsing goes through the template's controller, so the rule class matches the field's
        // filter; an empty stored string gives null.
        return FieldValidationRule.fromJson(template.getController().getJsonOptions(template).validation, template);
    }

    default void addValidationProperty(FieldPropertiesBuilder builder, FieldTemplate template) {
        builder.add(new ValidationPropertyItem("validation", template, getValidationRule(template), rule -> {
            // A null rule from the editor stores a null validation, which clears it.
            FieldControllerBase controller = template.getController();
            // The options are read again, so only the validation changes.
            controller.saveJsonOptions(template, controller.getJsonOptions(template).setValidation(rule != null ? rule.toJson() : null));
        }));
    }

    /**
     * The control of the edit node that carries the validation mark. Null when there is none.
     */
    default Control getControlForValidationDecorator(Node editNode) {
        // Edit nodes that are not themselves a Control get no mark unless a type overrides this.
        return editNode instanceof Control ? (Control) editNode : null;
    }

    /**
     * Marks the edit node with the message; a null message removes the mark.
     */
    default void showValidationMessage(Node editNode, String message) {
        Control control = getControlForValidationDecorator(editNode);
        if (control == null) {
            return;
        }
        GraphicValidationDecoration decoration = new GraphicValidationDecoration();
        // Any earlier mark is cleared first, so a new message replaces the old one instead of
        // stacking on it.
        decoration.removeDecorations(control);
        if (message != null) {
            decoration.applyValidationDecoration(ValidationMessage.error(control, message));
        }
    }
}
