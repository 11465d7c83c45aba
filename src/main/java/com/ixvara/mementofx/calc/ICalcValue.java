/*
 * Lets a field type hand its value to a calculation as expression text; a type only needs to
 * implement the interface to get the default conversion.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * A field type whose value can be used as a variable in a calculation expression.
 */
public interface ICalcValue {

    /**
     * Numeric fields give their number in plain notation (no exponent, which the expression
     * parser would read as an operator). Everything else gives its display text wrapped in single
     * quotes, with quotes inside the text doubled, so the parser takes it as a string.
     */
    default String getCalcValue(EntryField field) {
        FieldControllerBase controller = field.getTemplate().getController();
        if (controller instanceof IFieldDoubleValue) {
            Double value = ((IFieldDoubleValue) controller).getDoubleValue(field);
            if (value != null) {
                // E.g. 1.0E10 becomes "10000000000". A numeric field with no value falls through
                // to the quoted text.
                return BigDecimal.valueOf(value).toPlainString();
            }
        }
        // E.g. It's becomes 'It''s', and a null string becomes ''.
        return "'" + StringUtils.replace(StringUtils.defaultString(field.getStringValue()), "'", "''") + "'";
    }
}
