/*
 * Formats a time of day, read through the caller's getter, using only the time pattern of the date
 * formatter's options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

/**
 * Exports a time of day with the time pattern chosen in the options, for example "HH:mm".
 */
public class TimeFieldExporter implements IFieldExporter<DateFieldFormatter.DateFieldFormatterOptions> {
    private final Function<EntryField, LocalTime> valueGetter;

    public TimeFieldExporter(Function<EntryField, LocalTime> valueGetter) {
        this.valueGetter = valueGetter;
    }

    @Override
    public String format(EntryField field, DateFieldFormatter.DateFieldFormatterOptions options) {
        // The date pattern in the same options is ignored here, and the formatter is rebuilt on
        // each call.
        return DateTimeFormatter.ofPattern(options.timeFormat).format(valueGetter.apply(field));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // Uses the same formatter class as dates, so the options carry both patterns.
        return new DateFieldFormatter(false, true);
    }
}
