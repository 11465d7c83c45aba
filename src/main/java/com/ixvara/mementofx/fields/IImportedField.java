/*
 * Supplies the parser that turns a text value into this field type's content.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;

/**
 * A field type whose value can be set from text (CSV import, autofill, script attributes).
 */
public interface IImportedField {
    IFieldParser getFieldParser();
}
