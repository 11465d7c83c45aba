/*
 * Parses a CSV cell as a time of day and hands the parsed temporal to a caller-supplied saver,
 * which decides how the field stores it; getFieldFormatter supplies the matching formatter, whose
 * options carry the time pattern.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiConsumer;

/**
 * Reads a time of day with the time pattern from the options, for example "HH:mm".
 */
public class TimeFieldParser implements IFieldParser<DateFieldFormatter.DateFieldFormatterOptions> {
    /**
     * Set once by the constructor; it is the only path by which the parsed value reaches the
     * field.
     */
    private final BiConsumer<EntryField, TemporalAccessor> valueSaver;

    public TimeFieldParser(BiConsumer<EntryField, TemporalAccessor> valueSaver) {
        this.valueSaver = valueSaver;
    }

    @Override
    public void parse(EntryField field, String value, DateFieldFormatter.DateFieldFormatterOptions options) throws FieldParseException {
        try {
            // The pattern is compiled on each call from options.timeFormat and the trimmed text
            // must match it entirely: with "HH:mm", " 09:30 " is read, but "9:30" or "09:30:15"
            // throws DateTimeParseException. A null value fails on trim.
            valueSaver.accept(field, DateTimeFormatter.ofPattern(options.timeFormat).parse(value.trim()));
        } catch (DateTimeParseException e) {
            throw new FieldParseException("Can't parse time: " + value, e);
        }
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(false, true);
    }
}
