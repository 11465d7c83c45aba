/*
 * Parses the cell with RealFieldParser's number parsing and stores the rounded result as int
 * content.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a number, rounded to a whole number, as the field's int content. An empty value clears
 * it.
 */
public class IntFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2; null or empty text
        // stores null.
        field.getContent().setIntContent(StringUtils.isEmpty(value) ? null : (int) Math.round(RealFieldParser.parseNumber(value)));
    }
}
