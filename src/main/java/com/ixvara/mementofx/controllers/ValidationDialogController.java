/*
 * Edits one field validation rule. init builds the filter editor for the template's field from the
 * rule and fills the optional custom message. getResult then builds a new rule from the editor and
 * the message. init must run first, because it sets filter and filterNode, which getResult reads.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.filters.IFieldFilter;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;

public class ValidationDialogController extends BorderPane {
    public BorderPane root;
    public TextField message;
    public CheckBox customMessage;
    private IFieldFilter filter;
    private Node filterNode;

    public void init(FieldValidationRule rule, FieldTemplate template) {
        filter = template.getController().getFilter();
        // The node is kept so saveRule can later read the edited settings back from it.
        filterNode = filter.createFilterOption(rule.createFilterItem(template).getRules(), template);
        root.setCenter(filterNode);
        message.setText(rule.getMsg());
        // The custom message box is checked only when the rule already has a non-empty message.
        customMessage.setSelected(StringUtils.isNotEmpty(rule.getMsg()));
        message.visibleProperty().bind(customMessage.selectedProperty());
        // Tied to visibility, so the hidden field takes no layout space.
        message.managedProperty().bind(message.visibleProperty());
        // The window fits the shown field, so the buttons stay in sight.
        message.visibleProperty().addListener((observable, oldValue, newValue) -> message.getScene().getWindow().sizeToScene());
    }

    public FieldValidationRule getResult() {
        // Typed text is dropped (null) unless the custom message box is checked.
        return new FieldValidationRule(filter.saveRule(filterNode), customMessage.isSelected() ? message.getText() : null);
    }
}
