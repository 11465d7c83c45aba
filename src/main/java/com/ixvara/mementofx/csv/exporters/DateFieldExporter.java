/*
 * Formats a field's date or date-time, read through the getter the caller supplies, with the
 * patterns from the date formatter's options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.function.Function;

/**
 * Exports a date, or a date and time, with the date (and time) pattern chosen in the options,
 * for example "dd.MM.yyyy HH:mm". These are the same patterns DateFieldParser reads back.
 */
public class DateFieldExporter implements IFieldExporter<DateFieldFormatter.DateFieldFormatterOptions> {
    private final boolean withTime;
    private final Function<EntryField, ? extends Temporal> valueGetter;

    public DateFieldExporter(boolean withTime, Function<EntryField, ? extends Temporal> valueGetter) {
        this.withTime = withTime;
        this.valueGetter = valueGetter;
    }

    @Override
    public String format(EntryField field, DateFieldFormatter.DateFieldFormatterOptions options) {
        // The single space joining the two patterns is the same literal space DateFieldParser
        // expects before its optional time part.
        String pattern = withTime ? options.format + " " + options.timeFormat : options.format;
        // A new formatter is built on each call, so changed options apply to the next cell.
        return DateTimeFormatter.ofPattern(pattern).format(valueGetter.apply(field));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(true, withTime);
    }
}
