/*
 * Declares how a multi-valued field type splits one entry field into separate strings, one per
 * value.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

/**
 * A field type that holds several values, each shown as its own string (for grouping).
 */
public interface IMultipleValuesFieldType {
    List<String> getStringValues(EntryField field);
}
