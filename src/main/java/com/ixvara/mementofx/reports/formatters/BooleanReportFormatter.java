/*
 * Supplies the report column for a yes/no field: format gets the boolean from the field's
 * controller, which must be a BooleanFieldController or the cast throws ClassCastException,
 * getType declares a boolean column, and the value formatter prints the value as "yes" or "no".
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.design.transformation.expressions.BooleanTextValueFormatter;
import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class BooleanReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        return ((BooleanFieldController)field.getTemplate().getController()).getBooleanValue(field);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.booleanType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter() {
        return new BooleanTextValueFormatter("yes", "no", true);
    }
}
