/*
 * Implemented by field controllers whose values go into the search index, which Search reads
 * through getIndexValue.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * Marks a field controller whose values are put into the search index.
 */
public interface IIndexField {

    /**
     * The text the search index keeps for the field; null leaves the field out. By default it is
     * the text the field displays.
     */
    default String getIndexValue(EntryField field) {
        return field.getStringValue();
    }
}
