/*
 * Common type for saved filter rules. Each rule is a serializable predicate over an entry field
 * and has a fallback text description.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.io.Serializable;
import java.util.function.Predicate;

public interface IFilterRules extends Serializable, Predicate<EntryField> {

    default String description(FieldTemplate template) {
        return "filter";
    }
}
