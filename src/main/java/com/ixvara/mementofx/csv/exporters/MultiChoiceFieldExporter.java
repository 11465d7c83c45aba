/*
 * Hands the joining to the multi-choice controller and offers the choice formatter, so the divider
 * can be set in the dialog.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

/**
 * Exports the selected items' titles joined by the divider from the options.
 */
public class MultiChoiceFieldExporter implements IFieldExporter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) {
        // The cast needs the field's template to have a multi-choice controller; any other
        // controller throws ClassCastException.
        return ((MultiChoiceFieldController) field.getTemplate().getController()).getStringValue(field, options.divider);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ChoiceFieldFormatter(true);
    }
}
