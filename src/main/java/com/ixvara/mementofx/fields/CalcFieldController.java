/*
 * Implements the calculated field type. A CalcEvaluator built for the template computes the value.
 * The value is kept as a real number, or as a string for text results and failures. Display,
 * sorting and number access all read those two contents, and the result type in the template's
 * CalcOptions decides how a number is formatted. The extra properties pane loads an FXML script
 * editor, and this class supplies that editor's variable list and variable syntax.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.ScriptFieldPropertiesControllerBase;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.function.Predicate;

import javafx.scene.Node;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Field computed from an expression over the entry's other fields (JEval). Fields are written in
 * the expression as #{name}, the name being the escaped field title.
 */
public class CalcFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {

    /**
     * Fraction digits shown for a real number result.
     */
    private static final int RESULT_SCALE = NumberFormat.getNumberInstance().getMaximumFractionDigits();

    @Override
    public String getTitle() {
        return "field.type.calc";
    }

    @Override
    public String getCode() {
        return "ft_calc";
    }

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate template) {
        // A new evaluator is built on every call, bound to the given template.
        return new CalcEvaluator(template);
    }

    @Override
    protected CalcOptions createDefaultCalcOptions() {
        // Fresh CalcOptions with their own defaults, created on each call.
        return new CalcOptions();
    }

    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        // Escaped names are lowercase, and so are the names the evaluator looks for.
        return expression.toLowerCase().contains(toVariable(template));
    }

    /**
     * The title is escaped by CalcEvaluator. The editor inserts this same form, and
     * isPresentTemplateInScript searches for it.
     */
    private static String toVariable(FieldTemplate template) {
        return "#{" + CalcEvaluator.escapeVariableName(template.getTitle()) + "}";
    }

    /**
     * A number result is shown in the format of the result type (a date result is in seconds); a
     * text result, or the error message of a failed calculation, as it is.
     */
    @Override
    public String getStringValue(EntryField field) {
        Double number = field.getContent().getRealContent();
        // A null real means no number was produced. The string content then holds the text result
        // or error message, and it may be null too.
        if (number == null) {
            return field.getContent().getStringContent();
        }
        int resultType = getCalcOptions(field.getTemplate()).getResultType();
        // customizeResultDouble adjusts the number for the result type first. The type's format is
        // then applied, with RESULT_SCALE as the fraction digits.
        return CalcOptions.createDoubleResultFormat(resultType, RESULT_SCALE, field.getTemplate())
                .format(CalcOptions.customizeResultDouble(number, resultType));
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Numbers first, null below any number; equal numbers fall back to the text results.
        int c = ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        if (c == 0) {
            // Reached only when both reals are equal or both null, for example two text results.
            c = TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
        return c;
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // Null for a text result or error, so callers must not unbox it blindly.
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // Always the locale's default number format, unlike getStringValue, which formats by
        // result type.
        return DecimalFormat.getInstance();
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    @Override
    public String getPropertiesExTitle() {
        // The field type's title key doubles as the pane title.
        return "field.type.calc";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter controller) {
        FXMLLoaderHelper<CalcFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/calc_field_properties.fxml", new CalcFieldPropertiesController());
        // The editor gets the template, a callback that stores edited options on the template, and
        // the library's fields for the variable list.
        loader.getController().setScriptOptions(template, (CalcOptions calcOptions) -> setCalcOptions(template, calcOptions), controller);
        return loader.getLayout();
    }

    /**
     * Script editor of a calculation: offers the fields that can be calculation variables, written
     * as #{name}.
     */
    public static class CalcFieldPropertiesController extends ScriptFieldPropertiesControllerBase {

        @Override
        protected Predicate<FieldTemplate> fieldVariableFilter() {
            // Only fields whose controller can act as a calculation value are offered; that
            // includes other calculation fields, since this controller is an ICalcValue.
            return t -> t.getController() instanceof ICalcValue;
        }

        @Override
        protected String getVariableSyntax(FieldTemplate t) {
            // Inserted variables use the same #{name} form that isPresentTemplateInScript looks
            // for.
            return toVariable(t);
        }
    }
}
