/*
 * Holds the settings of a script field in a form Gson can write to and read from the template's
 * options JSON, and turns computed numbers into display values. A double result goes first through
 * customizeResultDouble, then through the Format that createDoubleResultFormat gives for the same
 * type. The two switches must agree on the type numbers.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Options of a script field (calculation or JavaScript), kept as the template's options JSON: the
 * expression, the result type and the script libraries to load.
 *
 * Result types, labelled "field.calc.result.N": 0 real number (with a decimal scale), 1 integer,
 * 2 date, 3 date and time, 4 text. Dates are Unix time in seconds, as calculation variables give
 * them.
 */
public class CalcOptions extends FieldControllerBase.FieldJsonOptionBase {
    private static final int RESULT_TYPE_REAL = 0;
    private static final int RESULT_TYPE_INTEGER = 1;
    private static final int RESULT_TYPE_DATE = 2;
    private static final int RESULT_TYPE_DATE_TIME = 3;
    private static final int RESULT_TYPE_STRING = 4;

    public String expression = "";
    /**
     * A real number unless the options say otherwise; both switches treat unknown numbers as real.
     */
    public int resultType = RESULT_TYPE_REAL;
    public List<String> libs = new ArrayList<>();

    public String getExpression() {
        return expression;
    }

    public CalcOptions setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public int getResultType() {
        return resultType;
    }

    public CalcOptions setResultType(int resultType) {
        this.resultType = resultType;
        return this;
    }

    public List<String> getLibs() {
        return libs;
    }

    public CalcOptions setLibs(List<String> libs) {
        // Copied, so a live list from the editor is not kept (or serialised) as is.
        this.libs = new ArrayList<>(libs);
        return this;
    }

    public boolean isNumericResult() {
        // Every type except text counts as numeric, dates included.
        return resultType != RESULT_TYPE_STRING;
    }

    /**
     * Reads the options stored in the template. A template without options gives the defaults:
     * an empty expression with a real number result.
     */
    public static CalcOptions fromTemplate(FieldTemplate template) {
        // Gson runs the no-argument constructor, so keys missing from the stored JSON keep the
        // defaults above.
        return StringUtils.isEmpty(template.getOptionsJson()) ? new CalcOptions()
                : ModelUtils.gson.fromJson(template.getOptionsJson(), CalcOptions.class);
    }

    /**
     * Format for a numeric result of the given type. The scale (fraction digits) applies to real
     * numbers only. Date types expect the value from customizeResultDouble (milliseconds).
     */
    public static Format createDoubleResultFormat(int type, int scale, FieldTemplate template) {
        switch (type) {
            case RESULT_TYPE_INTEGER:
                // Rounding is done beforehand in customizeResultDouble with Math.round, which
                // rounds half up: 2.5 becomes 3, where the integer format's own half-even rounding
                // would show 2.
                return NumberFormat.getIntegerInstance();
            case RESULT_TYPE_DATE:
                return DateFormat.getDateInstance();
            case RESULT_TYPE_DATE_TIME:
                return DateFormat.getDateTimeInstance();
            case RESULT_TYPE_STRING: {
                // Text results show the number as it is: no grouping, no rounding.
                DecimalFormat format = new DecimalFormat();
                format.setGroupingUsed(false);
                // E.g. 1234567.125 shows as "1234567.125".
                format.setMaximumFractionDigits(100);
                return format;
            }
            default: {
                // Real numbers and any unknown type use the locale's number format with grouping,
                // rounding half up to scale digits, e.g. 1.25 with scale 1 shows as "1.3".
                NumberFormat format = NumberFormat.getNumberInstance();
                format.setRoundingMode(RoundingMode.HALF_UP);
                format.setMaximumFractionDigits(scale);
                return format;
            }
        }
    }

    /**
     * Adjusts a numeric result to what the format of its type expects: integers are rounded and
     * dates turn from seconds into milliseconds.
     */
    public static Double customizeResultDouble(Double value, int type) {
        switch (type) {
            case RESULT_TYPE_INTEGER:
                return (double) Math.round(value);
            case RESULT_TYPE_DATE:
            case RESULT_TYPE_DATE_TIME:
                // Seconds to milliseconds, e.g. 86400 becomes 86400000, one day after the epoch.
                return value * 1000;
            default:
                return value;
        }
    }
}
