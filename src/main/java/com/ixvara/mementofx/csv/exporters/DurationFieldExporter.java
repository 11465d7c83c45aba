/*
 * Writes a duration field's real content as a whole number of milliseconds.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Exports a duration as its stored number of milliseconds, the number the duration field's parser
 * (RealFieldParser) reads back. The display text would depend on the field's format options.
 */
public class DurationFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        // longValue drops any fraction, so 1500.7 is written as 1500; no formatter is offered, so
        // the options are unused.
        return String.valueOf(field.getContent().getRealContent().longValue());
    }
}
