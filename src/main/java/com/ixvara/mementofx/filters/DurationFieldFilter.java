/*
 * Reuses NumberFieldFilter's rule and condition handling for duration fields, but swaps the plain
 * number field for the duration editor of the template's DurationFieldController. Both overrides
 * rely on the id "text" to find that editor again.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.ui.controls.DurationTextField;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

import org.jetbrains.annotations.NotNull;

public class DurationFieldFilter extends NumberFieldFilter {

    @Override
    @NotNull
    public Node createTextField(NumberFieldFilterRule rule, FieldTemplate template) {
        // Requires the template's controller to be a DurationFieldController.
        DurationTextField node = ((DurationFieldController) template.getController()).createDurationEditTextFields(rule.getValue(), template);
        node.setPrefWidth(150);
        node.setId("text");
        return node;
    }

    @Override
    public NumberFieldFilterRule saveRule(Node node) {
        NumberFieldFilterRule rule = new NumberFieldFilterRule();
        // Finds the condition box by the id "condition" and stores its selected index as the
        // condition type.
        rule.conditionType = ((ChoiceBox)node.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.value = ((DurationTextField)node.lookup("#text")).getValue();

        return rule;
    }
}
