/*
 * Supplies numeric report columns: format turns the controller's Double into a BigDecimal, getType
 * declares a BigDecimal column, and the value formatter prints it with at most scale fraction
 * digits.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

public class DoubleReportFormatter implements IFieldReportFormatter {

    private int scale;

    public DoubleReportFormatter(int scale) {
        this.scale = scale;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        Double value = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);
        // Null stays null, leaving the cell blank; DECIMAL64 rounds to 16 significant digits, so
        // 0.1 becomes 0.1000000000000000 instead of the long exact binary expansion of the double.
        return value != null ? new BigDecimal(value, MathContext.DECIMAL64) : null;
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.bigDecimalType();
    }

    @Override
    public DRIValueFormatter<?, ?> getValueFormatter() {
        return new DRIValueFormatter<String, Number>() {
            @Override
            public String format(Number aDouble, ReportParameters reportParameters) {
                if (aDouble != null) {
                    // A new formatter per call uses the default locale's grouping and decimal
                    // signs; minimum fraction digits stay at zero, so with scale 2 the value 2.345
                    // prints as "2.35" and 2.5 as "2.5".
                    NumberFormat formatter = DecimalFormat.getNumberInstance();
                    formatter.setRoundingMode(RoundingMode.HALF_UP);
                    formatter.setMaximumFractionDigits(scale);

                    return formatter.format(aDouble);
                }
                return null;
            }

            @Override
            public Class<String> getValueClass() {
                return String.class;
            }
        };
    }
}
