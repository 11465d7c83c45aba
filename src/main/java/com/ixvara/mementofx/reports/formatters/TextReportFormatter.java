/*
 * Supplies an entry field's display text as the report value and declares DynamicReports' string
 * data type to match it.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * The field's display text. Not final: field types subclass it to give their own text.
 */
public class TextReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return field.getStringValue();
    }

    @Override
    public DRIDataType getType() {
        // Column expressions declare the data source field with this type, so it has to match the
        // String that format returns.
        return DataTypes.stringType();
    }
}
