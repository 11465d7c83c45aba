/*
 * Writes a field as the raw text its own controller gives, ignoring the options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Exports the field's raw text (a plain number, true or false for a checkbox, else the display
 * text), the form the fields' parsers read back. There are no options.
 */
public class DefaultFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    /**
     * There is no getFieldFormatter override, so IFormatted gives null defaults and the dialog
     * shows no options editor.
     */
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        return field.getController().getRawStringValue(field);
    }
}
