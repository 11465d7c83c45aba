/*
 * Filters numeric fields. The condition type is an int that indexes conditionCode; that array
 * matches both the constants below and the order of the choice-box items, so the index selected in
 * the UI is the stored condition type. test reads the field as a double through the template's
 * controller, which must implement IFieldDoubleValue. saveRule reads the controls back by the ids
 * "condition", "text" and "text2".
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class NumberFieldFilter implements IFieldFilter<NumberFieldFilter.NumberFieldFilterRule> {

    /**
     * This order must stay aligned with the constants 0 to 6, because each index is both a UI
     * position and a description key.
     */
    private static String[] conditionCode = new String[]{
            "filter.less",
            "filter.greater",
            "filter.equal",
            "filter.not_equal",
            "filter.empty",
            "filter.not_empty",
            "filter.between"
    };

    public static class NumberFieldFilterRule implements IFilterRules {

        /**
         * Serialized under the JSON keys "v", "v2" and "t".
         */
        @SerializedName("v")
        protected double value;

        /**
         * Only BETWEEN uses this value, as the upper bound.
         */
        @SerializedName("v2")
        protected double value2;

        @SerializedName("t")
        protected int conditionType = 0;

        @Override
        public boolean test(EntryField field) {
            // The cast runs before the condition check, so even EMPTY and NOT_EMPTY require an
            // IFieldDoubleValue controller.
            Double doubleValue = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);

            // Emptiness is decided by the field itself. For every other condition, a null double
            // fails.
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            } else if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            } else if (doubleValue == null) {
                return false;
            }

            switch (conditionType) {
                case CONDITION_LESS: return doubleValue < value;
                case CONDITION_GREATER: return doubleValue > value;
                // Exact double equality: doubleValue is unboxed before the comparison.
                case CONDITION_EQUAL: return doubleValue == value;
                case CONDITION_NOT_EQUAL: return doubleValue != value;
                // Both bounds are exclusive. With value 1 and value2 5, an input of 1 gives false,
                // 3 gives true and 5 gives false. If value >= value2, nothing matches.
                case BETWEEN: return doubleValue > value && doubleValue < value2;
            }
            // A condition type outside 0 to 6 matches nothing.
            return false;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String description(FieldTemplate template) {
            // An out-of-range index uses the "unknown" key. For example, BETWEEN with 1.0 and 5.0
            // gives the between label followed by "1.0 & 5.0".
            String desc = CommonStrings.getString((conditionType >= 0 && conditionType < conditionCode.length) ? conditionCode[conditionType] : "unknown");
            if (thisRuleWithValue(conditionType)) {
                desc += " " +getFilterDescriptionValue(value);
                if (conditionType == BETWEEN) {
                    desc += " & " + getFilterDescriptionValue(value2);
                }
            }
            return desc;
        }

        protected String getFilterDescriptionValue(Double value) {
            return value.toString();
        }

        private static boolean thisRuleWithValue(int type) {
            return !(type == EMPTY || type == NOT_EMPTY);
        }

    }

    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;

    private static final int EMPTY = 4;
    private static final int NOT_EMPTY = 5;
    private static final int BETWEEN = 6;


    @Override
    public Node createFilterOption(NumberFieldFilterRule rule, FieldTemplate template) {
        ChoiceBox conditionType = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        conditionType.getSelectionModel().select(rule.conditionType);
        conditionType.setId("condition");

        // The second number field is shown only for BETWEEN, through the binding in
        // createTextField2.
        VBox box = new VBox(5, conditionType, createTextField(rule, template), createTextField2(rule, template, conditionType));
        return box;
    }

    public @NotNull Node createTextField(NumberFieldFilterRule rule, FieldTemplate template) {
        DoubleTextField textField = new DoubleTextField(rule.value, RealFieldController.format);
        textField.setId("text");
        textField.setPrefWidth(150);
        return textField;
    }

    public @NotNull Node createTextField2(NumberFieldFilterRule rule, FieldTemplate template, ChoiceBox conditionType) {
        DoubleTextField textField = new DoubleTextField(rule.value2, RealFieldController.format);
        textField.setId("text2");
        textField.setPrefWidth(150);
        textField.visibleProperty().bind(conditionType.getSelectionModel().selectedIndexProperty().isEqualTo(BETWEEN));
        return textField;
    }

    @Override
    public NumberFieldFilterRule saveRule(Node node) {
        NumberFieldFilterRule rule = new NumberFieldFilterRule();

        ChoiceBox conditionType = (ChoiceBox) node.lookup("#condition");
        // If nothing is selected this is -1, so test returns false and description uses "unknown".
        rule.conditionType = conditionType.getSelectionModel().getSelectedIndex();
        DoubleTextField text = (DoubleTextField)node.lookup("#text");
        // Both numbers are saved whatever the condition.
        rule.value = text.getDoubleValuePrimitive();

        DoubleTextField text2 = (DoubleTextField)node.lookup("#text2");
        rule.value2 = text2.getDoubleValuePrimitive();

        return rule;
    }

    @Override
    public NumberFieldFilterRule createDefaultRules() {
        return new NumberFieldFilterRule();
    }
}
