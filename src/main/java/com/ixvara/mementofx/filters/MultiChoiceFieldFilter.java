/*
 * Reuses the single-choice filter's editor and matching, changing only how a field's selected
 * codes are collected.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filter for multiple choice fields. A field holds a set of choice codes; the choices offered and
 * the stored codes are those of the single-choice filter.
 */
public class MultiChoiceFieldFilter extends SingleChoiceFieldFilter {

    @Override
    public MultiChoiceFieldFilterRule createDefaultRules() {
        return new MultiChoiceFieldFilterRule();
    }

    public static class MultiChoiceFieldFilterRule extends SingleChoiceFieldFilterRule {

        /**
         * Collecting into a set drops duplicate codes. The cast assumes the field's controller is
         * a MultiChoiceFieldController.
         */
        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // Codes are compared as strings on both sides.
            return ((MultiChoiceFieldController) field.getTemplate().getController()).getSelectedItemCodes(field).stream()
                    .map(String::valueOf)
                    .collect(Collectors.toSet());
        }
    }
}
