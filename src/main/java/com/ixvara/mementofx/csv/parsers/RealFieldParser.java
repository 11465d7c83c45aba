/*
 * Reads one CSV cell into a field's real (numeric) content. A null or "" cell clears the value,
 * and any other cell must yield a number through parseNumber or the import gets a
 * FieldParseException.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.text.NumberFormat;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a number as the field's real content. An empty value clears it.
 */
public class RealFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // StringUtils.isEmpty is true only for null and "", so a blank cell such as " " still goes
        // to parseNumber, trims to "" and fails both attempts.
        field.getContent().setRealContent(StringUtils.isEmpty(value) ? null : parseNumber(value));
    }

    /**
     * Plain notation ("1234.5") first; otherwise the leading number in the default locale's
     * format, so displayed values such as "1,234.5 kg" are read too.
     */
    static double parseNumber(String value) throws FieldParseException {
        final String text = value.trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // Parsing starts at index 0 and stops at the first character that cannot belong to a
            // number, so trailing text is ignored; parse returns null only when nothing numeric
            // starts the text, e.g. "kg 5".
            Number number = NumberFormat.getNumberInstance().parse(text, new ParsePosition(0));
            if (number == null) {
                throw new FieldParseException("Not a number: " + value, e);
            }
            return number.doubleValue();
        }
    }
}
