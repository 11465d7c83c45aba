/*
 * Supplies the report column for a duration field. The constructor reads the template's duration
 * options once, format passes the stored content as a long, getType declares a long column, and
 * the value formatter turns that long into text with DurationFieldController.formatDuration and
 * those options.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class DurationReportFormatter implements IFieldReportFormatter {

    private final DurationFieldController.DurationFieldJsonOptions durationOptions;

    public DurationReportFormatter(FieldTemplate template) {
        // The template's controller must be a DurationFieldController, or the cast throws
        // ClassCastException; the options are read only here, so every later format call uses
        // them.
        durationOptions = ((DurationFieldController)template.getController()).getDurationJsonOptions(template);
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // An empty field gives null, which the value formatter below turns back into null instead
        // of formatting it.
        return field.isEmptyValue() ? null : field.getContent().getRealContent().longValue();
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.longType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter() {
        return new DRIValueFormatter<String, Number>() {
            @Override
            public String format(Number duration, ReportParameters reportParameters) {
                return duration != null ? DurationFieldController.formatDuration(duration.longValue(), durationOptions) : null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
