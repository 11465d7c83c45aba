/*
 * Reads the field's locations through its map controller and writes them as one divider-joined
 * list.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.stream.Collectors;

/**
 * Exports locations as a flat list "lat<divider>lng<divider>lat...", the pairs MapFieldParser reads
 * back.
 */
public class MapFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        // The same divider separates latitude from longitude and one pair from the next, so a
        // reader takes the numbers two at a time; a field with no locations gives an empty string.
        return ((MapFieldController) field.getTemplate().getController()).getObjects(field).stream()
                .map(o -> o.getFormattedLatLng(options.divider))
                .collect(Collectors.joining(options.divider));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
