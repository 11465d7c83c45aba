package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * A field type whose value can colour its entry.
 */
public interface IColoredField {

    /**
     * ARGB colour of the value, or null when the value has no colour.
     */
    Integer getColor(EntryField field);
}
