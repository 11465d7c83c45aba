package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Exports the field's display text. There are no options.
 */
public class DefaultFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        return field.getStringValue();
    }
}
