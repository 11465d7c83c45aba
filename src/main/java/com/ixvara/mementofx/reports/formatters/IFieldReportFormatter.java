/*
 * Contract for a field type's report column: format gives the cell value and getType its data
 * type. By default there is no value formatter (null) and no change to the cell style.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public interface IFieldReportFormatter {
    Object format(EntryField field, ReportTemplateBase reportTemplate);

    DRIDataType getType();

    default DRIValueFormatter<?, ?> getValueFormatter() {
        return null;
    }

    default void customizeValueStyle(StyleBuilder styleBuilder) {}
}
