package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * Filter for multiple choice fields. A field holds a set of choice codes.
 */
public class MultiChoiceFieldFilter extends MultipleValuesFilterBase<ChoiceFieldControllerBase.ChoiceItem, MultiChoiceFieldFilter.MultiChoiceFieldFilterRule> {

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate template) {
        return ((ChoiceFieldControllerBase) template.getController()).listItems(template).list();
    }

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getSelectedValues(MultiChoiceFieldFilterRule rule, List<ChoiceFieldControllerBase.ChoiceItem> objects) {
        // Returns instances from the box's list so the check model can find them.
        return objects.stream().filter(o -> rule.codes.contains(o.code)).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(MultiChoiceFieldFilterRule rule, ObservableList<ChoiceFieldControllerBase.ChoiceItem> checked) {
        rule.codes = checked.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public MultiChoiceFieldFilterRule createDefaultRules() {
        return new MultiChoiceFieldFilterRule();
    }

    public static class MultiChoiceFieldFilterRule extends FilterMultipleValuesRulesBase {

        @SerializedName("c")
        protected Set<Integer> codes = new LinkedHashSet<>();

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // Codes are compared as strings on both sides.
            return ((MultiChoiceFieldController) field.getTemplate().getController()).getSelectedItemCodes(field).stream()
                    .map(String::valueOf)
                    .collect(Collectors.toSet());
        }

        @Override
        protected Set<String> getFilterValues() {
            return codes.stream().map(Object::toString).collect(Collectors.toSet());
        }
    }
}
