/*
 * Supplies an entry field's value to a report as an Integer and declares the matching
 * DynamicReports integer data type.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * The field's int content as an Integer, so that the report can sum and average it. Empty fields
 * give null.
 */
public class IntReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return field.getContent().getIntContent();
    }

    @Override
    public DRIDataType getType() {
        // Column expressions declare the data source field with this type, so it has to stay in
        // step with the Integer that format returns.
        return DataTypes.integerType();
    }
}
