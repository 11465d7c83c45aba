/*
 * Filters text fields. The rule holds a text operand and an int condition index, and test compares
 * the field string with the operand case-insensitively. createFilterOption builds a condition box
 * with id "condition" and a text area with id "text", and saveRule reads both back by those ids.
 * The index is the position in conditionCode, which lines up with the constants below.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class StringFieldFilter implements IFieldFilter<StringFieldFilter.StringFieldFilterRule> {

    /**
     * This order must stay aligned with the constants 0 to 5.
     */
    private static String[] conditionCode = new String[]{
            "filter.contains",
            "filter.not_contains",
            "filter.equal",
            "filter.not_equal",
            "filter.empty",
            "filter.not_empty"};

    public static class StringFieldFilterRule implements IFilterRules {

        /**
         * Serialized under the JSON keys "t" and "type".
         */
        @SerializedName("t")
        private String text = "";

        @SerializedName("type")
        private int conditionType = 0;

        @Override
        public boolean test(EntryField field) {
            // The string is read before the emptiness check but is used only by the text
            // conditions.
            String text = field.getStringValue();

            // Emptiness comes from the field's own isEmptyValue, not from the string.
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            } else if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            }

            // A null value is treated as empty. For example, a null field with NOT_EQUAL "x" gives
            // true.
            if (text == null) text = "";
            switch (conditionType) {
                case CONDITION_EQUAL: return text.equalsIgnoreCase(this.text);
                case CONDITION_NOT_EQUAL: return !text.equalsIgnoreCase(this.text);
                // For example, field "Hello World" with text "WORLD" gives true.
                case CONDITION_CONTAINS: return text.toLowerCase().contains(this.text.toLowerCase());
                case CONDITION_NOT_CONTAINS: return !text.toLowerCase().contains(this.text.toLowerCase());
            }

            // An unmatched index, such as -1 when nothing was selected, matches every field.
            return true;
        }


        @Override
        public String description(FieldTemplate template) {
            // An out-of-range index uses the "unknown" key. For example, CONTAINS with "abc" gives
            // the contains label followed by " abc".
            String desc = CommonStrings.getString((conditionType >= 0 && conditionType < conditionCode.length) ? conditionCode[conditionType] : "unknown");
            if (thisRuleWithValue(conditionType)) {
                desc += " " + text;
            }
            return desc;
        }

        private static boolean thisRuleWithValue(int type) {
            return !(type == EMPTY || type == NOT_EMPTY);
        }

    }

    private static final int CONDITION_CONTAINS = 0;
    private static final int CONDITION_NOT_CONTAINS = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int EMPTY = 4;
    private static final int NOT_EMPTY = 5;

    @Override
    public Node createFilterOption(StringFieldFilterRule rule, FieldTemplate template) {
        VBox vBox = new VBox(5);

        ChoiceBox conditionChoiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        conditionChoiceBox.getSelectionModel().select(rule.conditionType);
        conditionChoiceBox.setId("condition");
        vBox.getChildren().add(conditionChoiceBox);

        TextArea textArea = new TextArea(rule.text);
        textArea.setId("text");
        textArea.setPrefRowCount(2);
        textArea.setPrefColumnCount(15);
        vBox.getChildren().add(textArea);

        return vBox;
    }

    @Override
    public StringFieldFilterRule saveRule(Node node) {
        StringFieldFilterRule rule = new StringFieldFilterRule();
        ChoiceBox conditionType = (ChoiceBox) node.lookup("#condition");
        // If nothing is selected this is -1, which test treats as matching every field.
        rule.conditionType = conditionType.getSelectionModel().getSelectedIndex();
        TextArea text = (TextArea)node.lookup("#text");
        rule.text = text.getText();
        return rule;
    }

    @Override
    public StringFieldFilterRule createDefaultRules() {
        return new StringFieldFilterRule();
    }
}
