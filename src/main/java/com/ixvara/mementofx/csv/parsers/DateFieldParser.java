/*
 * Builds a parser from the date and time patterns in the options, parses the trimmed text into a
 * LocalDateTime and hands it to the caller's saver; script Date objects skip the text step.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiConsumer;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Reads a date with the date pattern from the options, optionally followed by a space and a time
 * in the time pattern ("dd.MM.yyyy" or "dd.MM.yyyy HH:mm"). A missing time is midnight, so the
 * result always holds both a date and a time, and valueSaver takes what its field needs.
 */
public class DateFieldParser implements IFieldParser<DateFieldFormatter.DateFieldFormatterOptions> {
    private final BiConsumer<EntryField, TemporalAccessor> valueSaver;

    public DateFieldParser(BiConsumer<EntryField, TemporalAccessor> valueSaver) {
        this.valueSaver = valueSaver;
    }

    @Override
    public void parse(EntryField field, String value, DateFieldFormatter.DateFieldFormatterOptions options) throws FieldParseException {
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern(options.format)
                .optionalStart().appendLiteral(' ').appendPattern(options.timeFormat).optionalEnd()
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter();
        try {
            // Trimming first keeps leading or trailing blanks from failing the parse.
            valueSaver.accept(field, LocalDateTime.from(formatter.parse(value.trim())));
        } catch (DateTimeParseException e) {
            // The message keeps the raw value, so the failing cell can be found.
            throw new FieldParseException("Can't parse date: " + value, e);
        }
    }

    /**
     * A script Date is taken as it is; anything else is parsed as text with the default options.
     */
    @Override
    public void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        if (obj instanceof Scriptable && "Date".equals(((Scriptable) obj).getClassName())) {
            // ScriptRuntime.toNumber of a Date is its epoch milliseconds, which are turned into a
            // local date and time in the system time zone.
            long time = (long) ScriptRuntime.toNumber(obj);
            valueSaver.accept(field, LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));
        } else {
            IFieldParser.super.parseJavaScript(field, obj);
        }
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter(true, true);
    }
}
