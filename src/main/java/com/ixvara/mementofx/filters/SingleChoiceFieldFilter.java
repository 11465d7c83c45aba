/*
 * Multiple-values filter for single-choice fields. The allowed options are the choice items listed
 * by the template's controller, and the rule stores the chosen item codes as integers. The base
 * rule logic compares the field's int content as a string with those codes as strings.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class SingleChoiceFieldFilter extends MultipleValuesFilterBase<ChoiceFieldControllerBase.ChoiceItem, SingleChoiceFieldFilter.SingleChoiceFieldFilterRule> {
    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate template) {
        return ((ChoiceFieldControllerBase)template.getController()).listItems(template).list();
    }

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getSelectedValues(SingleChoiceFieldFilterRule rule, List<ChoiceFieldControllerBase.ChoiceItem> objects) {
        // Keeps the controller's items, in its order, whose code was saved. Saved codes missing
        // from the current list are not preselected.
        return objects.stream().filter(o -> rule.codes.contains(o.code)).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(SingleChoiceFieldFilterRule rule, ObservableList<ChoiceFieldControllerBase.ChoiceItem> checked) {
        // The saved set is replaced by a new set, and duplicate codes collapse.
        rule.codes = checked.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).collect(Collectors.toSet());
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new SingleChoiceFieldFilterRule();
    }

    public static class SingleChoiceFieldFilterRule extends FilterMultipleValuesRulesBase {

        /**
         * Serialized under the JSON key "c".
         */
        @SerializedName("c")
        protected Set<Integer> codes = new LinkedHashSet<>();

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // An empty field yields an empty set, so IS_ONE_OF is false and EMPTY is true. A field
            // holding code 3 yields {"3"}.
            return field.isEmptyValue() ? Collections.emptySet() :
                    Collections.singleton(field.getContent().getIntContent().toString());
        }

        @Override
        protected Set<String> getFilterValues() {
            // The codes are turned into strings to match getFieldValues. For example, codes {3, 5}
            // become {"3", "5"}; a field holding 3 passes IS_ONE_OF but fails EQUAL, because the
            // sets differ.
            return codes.stream().map(Object::toString).collect(Collectors.toSet());
        }
    }
}
