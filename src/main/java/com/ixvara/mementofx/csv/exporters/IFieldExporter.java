/*
 * The contract every CSV field exporter implements; it can be a lambda because IFormatted's
 * methods all have defaults.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Writes a field's value as CSV cell text, with options of type T from the field's formatter.
 */
@FunctionalInterface
public interface IFieldExporter<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {
    String format(EntryField field, T options);
}
