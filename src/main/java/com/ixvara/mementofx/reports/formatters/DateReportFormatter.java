/*
 * Supplies the report column for a date field: format reads the value through the field's
 * DateBaseFieldController, and getType returns whatever date data type was passed to the
 * constructor. No value formatter is set, so the interface default of null applies.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class DateReportFormatter implements IFieldReportFormatter {

    private DRIDataType dateType;

    public DateReportFormatter(DRIDataType dateType) {
        this.dateType = dateType;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return ((DateBaseFieldController)field.getTemplate().getController()).getDateValue(field);
    }

    @Override
    public DRIDataType getType() {
        return dateType;
    }
}
