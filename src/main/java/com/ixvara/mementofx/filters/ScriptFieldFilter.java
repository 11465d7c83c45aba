/*
 * Filters script field values. LESS and GREATER compare as numbers, EQUAL, NOT_EQUAL, CONTAINS and
 * NOT_CONTAINS compare as case-insensitive text, and EMPTY and NOT_EMPTY check the field's
 * emptiness. The condition index is the position in conditionCode and matches the constants below.
 * saveRule reads the controls back by the ids "condition" and "text".
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.math.NumberUtils;

public class ScriptFieldFilter implements IFieldFilter<ScriptFieldFilter.ScriptFieldFilterRule> {

    /**
     * This order must stay aligned with the constants 0 to 7.
     */
    private String[] conditionCode = new String[]{
            "filter.less",
            "filter.greater",
            "filter.equal",
            "filter.not_equal",
            "filter.contains",
            "filter.not_contains",
            "filter.empty",
            "filter.not_empty"
    };


    @Override
    public Node createFilterOption(ScriptFieldFilterRule rule, FieldTemplate template) {
        VBox vBox = new VBox(5);

        ChoiceBox conditionChoiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        conditionChoiceBox.getSelectionModel().select(rule.conditionType);
        conditionChoiceBox.setId("condition");
        vBox.getChildren().add(conditionChoiceBox);

        // A single-line field holds the operand for both the number and the text conditions.
        TextField textArea = new TextField(rule.text);
        textArea.setId("text");
        textArea.setPrefColumnCount(15);
        vBox.getChildren().add(textArea);

        return vBox;
    }

    @Override
    public ScriptFieldFilterRule saveRule(Node node) {
        ScriptFieldFilterRule rule = createDefaultRules();
        ChoiceBox conditionType = (ChoiceBox) node.lookup("#condition");
        // If nothing is selected this is -1, and test then falls through to its final return,
        // which matches every field.
        rule.conditionType = conditionType.getSelectionModel().getSelectedIndex();
        TextField text = (TextField)node.lookup("#text");
        rule.text = text.getText();
        return rule;
    }

    @Override
    public ScriptFieldFilterRule createDefaultRules() {
        return new ScriptFieldFilterRule();
    }


    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int CONDITION_CONTAINS = 4;
    private static final int CONDITION_NOT_CONTAINS = 5;
    private static final int EMPTY = 6;
    private static final int NOT_EMPTY = 7;


    public static class ScriptFieldFilterRule implements IFilterRules {

        private String text = "";
        private int conditionType = 0;

        @Override
        public boolean test(EntryField field) {
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            } else if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            }


            if (isNumberCondition()) {
                // Blank or unparseable text counts as 0. For example, "abc" becomes 0.0, so LESS
                // then matches fields with negative values.
                double filterValue = NumberUtils.toDouble(this.text.trim(), 0d);
                // Only LESS and GREATER need the controller to implement IFieldDoubleValue.
                Double fieldValue = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);
                // A field without a numeric value matches no numeric condition.
                if (fieldValue == null) {
                    return false;
                }
                if (conditionType == CONDITION_LESS) return fieldValue < filterValue;
                if (conditionType == CONDITION_GREATER) return fieldValue > filterValue;
            }

            // A null string is treated as empty. So CONTAINS "" matches every field, and EQUAL ""
            // matches a field with no text.
            String text = field.getStringValue();
            if (text == null) text = "";
            switch (conditionType) {
                case CONDITION_EQUAL: return text.equalsIgnoreCase(this.text);
                case CONDITION_NOT_EQUAL: return !text.equalsIgnoreCase(this.text);
                // For example, field "Hello World" with text "world" gives true.
                case CONDITION_CONTAINS: return text.toLowerCase().contains(this.text.toLowerCase());
                case CONDITION_NOT_CONTAINS: return !text.toLowerCase().contains(this.text.toLowerCase());
            }

            // Any other index, such as -1, matches every field.
            return true;
        }

        private boolean isNumberCondition() {
            return (conditionType == CONDITION_LESS || conditionType == CONDITION_GREATER);
        }
    }
}
