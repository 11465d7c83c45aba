/*
 * Shared base for filters that compare a field's set of string values with a chosen set of allowed
 * options. Subclasses supply the allowed options, pick which of them a saved rule preselects, and
 * write the checked options back into the rule. The nested rule base holds the condition type and
 * runs the test on two string sets that the subclass supplies. createFilterOption builds a
 * condition box with id "condition" and a check combo with id "items". saveRule reads both back by
 * those ids, so it needs the node that createFilterOption built.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;

public abstract class MultipleValuesFilterBase<O, T extends MultipleValuesFilterBase.FilterMultipleValuesRulesBase>
        implements IFieldFilter<T> {

    /**
     * The lowercase name of each constant forms the resource key "filter.<name>", used both for
     * the choice-box labels and for the descriptions.
     */
    public enum MultipleValuesConditionTypes {
        IS_ONE_OF,
        IS_NOT_ONE_OF,
        EQUAL,
        NOT_EQUAL,
        EMPTY,
        NOT_EMPTY
    }

    public static abstract class FilterMultipleValuesRulesBase implements IFilterRules {

        protected abstract Set<String> getFieldValues(EntryField field);

        protected abstract Set<String> getFilterValues();

        /**
         * This can be null after deserialization or after setType(null); getType then falls back
         * to IS_ONE_OF.
         */
        private MultipleValuesConditionTypes type = MultipleValuesConditionTypes.IS_ONE_OF;

        public MultipleValuesConditionTypes getType() {
            return type == null ? MultipleValuesConditionTypes.IS_ONE_OF : type;
        }

        public void setType(MultipleValuesConditionTypes type) {
            this.type = type;
        }

        @Override
        public boolean test(EntryField field) {
            final Set<String> fieldValues = getFieldValues(field);
            final Set<String> filterValues = getFilterValues();

            // Trace with field {a} and filter {a, b}: IS_ONE_OF gives true, IS_NOT_ONE_OF gives
            // false, and EQUAL gives false because the sets differ. With an empty filter set,
            // IS_ONE_OF is always false and IS_NOT_ONE_OF is always true.
            switch (getType()) {
                case EMPTY:
                    return fieldValues.isEmpty();
                case NOT_EMPTY:
                    return !fieldValues.isEmpty();
                case IS_ONE_OF:
                    for (String v : fieldValues) {
                        if (filterValues.contains(v)) {
                            return true;
                        }
                    }
                    return false;
                case IS_NOT_ONE_OF:
                    for (String v : fieldValues) {
                        if (filterValues.contains(v)) {
                            return false;
                        }
                    }
                    return true;
                case EQUAL:
                    return fieldValues.equals(filterValues);
                case NOT_EQUAL:
                    return !fieldValues.equals(filterValues);
            }

            // getType never returns null, so every constant is handled above this line.
            return false;
        }

        @Override
        public String description(FieldTemplate template) {
            // For example, IS_ONE_OF gives the key "filter.is_one_of", followed by the filter
            // values joined as "a, b".
            String desc = CommonStrings.getString("filter." + getType().name().toLowerCase());
            if (thisRuleWithValue(getType())) {
                desc += " " + StringUtils.join(getFilterValues(), ", ");
            }
            return desc;
        }

        private static boolean thisRuleWithValue(MultipleValuesConditionTypes type) {
            return !(type == MultipleValuesConditionTypes.EMPTY || type == MultipleValuesConditionTypes.NOT_EMPTY);
        }
    }

    protected abstract List<O> getAllowedValues(FieldTemplate template);

    /**
     * Returns the members of objects that the rule marks as selected; createFilterOption uses them
     * to pre-check the combo.
     */
    protected abstract List<O> getSelectedValues(T rule, List<O> objects);

    protected StringConverter<O> getValuesStringConverter() {
        return TextUtils.creteStringConverter(Object::toString);
    }

    @Override
    public Node createFilterOption(T rule, FieldTemplate template) {
        ChoiceBox<MultipleValuesConditionTypes> conditionType = new ChoiceBox<>(FXCollections.observableArrayList(Arrays.asList(MultipleValuesConditionTypes.values())));
        conditionType.setConverter(TextUtils.creteStringConverter((t) -> CommonStrings.getString("filter." + t.name().toLowerCase())));
        conditionType.getSelectionModel().select(rule.getType());
        conditionType.setId("condition");
        conditionType.setPrefWidth(300);

        CheckComboBox<O> valuesComboBox = new CheckComboBox<>(FXCollections.observableArrayList(getAllowedValues(template)));
        // check matches against the combo's own items, so the values returned should come from the
        // list passed in.
        getSelectedValues(rule, valuesComboBox.getItems()).forEach(o -> valuesComboBox.getCheckModel().check(o));
        valuesComboBox.setId("items");
        valuesComboBox.setConverter(getValuesStringConverter());
        valuesComboBox.setPrefWidth(300);
        // The value picker is hidden only for EMPTY and NOT_EMPTY. Items checked earlier stay
        // checked and are still saved.
        valuesComboBox.visibleProperty().bind(Bindings.and(
                conditionType.getSelectionModel().selectedItemProperty().isNotEqualTo(MultipleValuesConditionTypes.EMPTY),
                conditionType.getSelectionModel().selectedItemProperty().isNotEqualTo(MultipleValuesConditionTypes.NOT_EMPTY)));

        return new VBox(5, conditionType, valuesComboBox);
    }

    @Override
    public T saveRule(Node node) {
        ChoiceBox<MultipleValuesConditionTypes> conditionTypeCheckBox = (ChoiceBox<MultipleValuesConditionTypes>) node.lookup("#condition");
        MultipleValuesConditionTypes conditionType = conditionTypeCheckBox.getSelectionModel().getSelectedItem();

        CheckComboBox<O> valuesComboBox = (CheckComboBox<O>) node.lookup("#items");
        ObservableList<O> checked = valuesComboBox.getCheckModel().getCheckedItems();

        // The rule starts from the subclass default so that subclass fields are empty before
        // saveRuleItems fills them. If nothing is selected, setType receives null, which getType
        // later reads as IS_ONE_OF.
        T rule = createDefaultRules();
        rule.setType(conditionType);
        saveRuleItems(rule, checked);
        return rule;
    }

    protected abstract void saveRuleItems(T rule, ObservableList<O> checked);
}
