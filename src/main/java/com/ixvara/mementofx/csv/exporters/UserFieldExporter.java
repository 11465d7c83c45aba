/*
 * Reads the field's user objects through its user controller and writes their usernames as one
 * divider-joined string.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Exports usernames joined by the divider from the options, the form UserFieldParser reads back.
 */
public class UserFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        return ((UserFieldController) field.getTemplate().getController()).getObjects(field).stream()
                .map(UserFieldController.UserObject::getUsername)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(options.divider));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
