/*
 * Evaluates a calculation field's JEval expression for one entry and stores the outcome in that
 * field. The constructor registers the custom functions and a `CalcVariableResolver`. `evaluate`
 * then binds the entry's calculable fields, by escaped title, whenever the lowercased expression
 * mentions them. It also registers link fields written with ".", "?", ":" or "@" after them as
 * refs, then evaluates. A numeric option sends the result to the real content, otherwise to the
 * string content; on failure the exception message becomes the string.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.calc.functions.DateAddFunction;
import com.ixvara.mementofx.calc.functions.DaysBetweenFunction;
import com.ixvara.mementofx.calc.functions.IfFunction;
import com.ixvara.mementofx.calc.functions.NowFunction;
import com.ixvara.mementofx.calc.functions.NumberToStringFunction;
import com.ixvara.mementofx.calc.functions.RefAvgAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMaxAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMinAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefSumAggregationFunction;
import com.ixvara.mementofx.calc.functions.RelativeTimeStrFunction;
import com.ixvara.mementofx.calc.functions.SecToDateFunction;
import com.ixvara.mementofx.calc.functions.SecToDateTimeFunction;
import com.ixvara.mementofx.calc.functions.SecToDurationFunction;
import com.ixvara.mementofx.calc.functions.SecToTimeFunction;
import com.ixvara.mementofx.calc.functions.SwitchFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.IScriptEvaluator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jeval.Evaluator;

public class CalcEvaluator extends Evaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(CalcEvaluator.class.getName());

    private final CalcVariableResolver variableResolver;
    private FieldTemplate calcTemplate;
    private CalcOptions calcOptions;

    public CalcEvaluator(FieldTemplate calcTemplate){
        // Functions are registered once per instance, before any expression can be evaluated.
        optionFunctions();
        this.calcTemplate = calcTemplate;
        this.calcOptions = CalcOptions.fromTemplate(calcTemplate);

        variableResolver = new CalcVariableResolver();
        setVariableResolver(variableResolver);
    }

    private void optionFunctions() {
        putFunction(new DaysBetweenFunction());
        putFunction(new DateAddFunction());
        putFunction(new NumberToStringFunction());
        putFunction(new SecToDateFunction());
        putFunction(new SecToDateTimeFunction());
        putFunction(new SecToTimeFunction());
        putFunction(new IfFunction());
        putFunction(new SwitchFunction());
        putFunction(new NowFunction());
        putFunction(new RelativeTimeStrFunction());
        putFunction(new SecToDurationFunction());
        putFunction(new RefSumAggregationFunction());
        putFunction(new RefAvgAggregationFunction());
        putFunction(new RefMinAggregationFunction());
        putFunction(new RefMaxAggregationFunction());
    }

    public void setEvaluatorVariables(final Entry entry){
        // Both resolver and evaluator variables are emptied, so fields bound for a previous entry
        // don't carry over.
        variableResolver.clear();

        clearVariables();

        entry.getFields().stream()
                .filter(f -> f.getTemplate().getController() instanceof ICalcValue)
                .forEach(f -> {
                    final String variableName = escapeVariableName(f.getTemplate().getTitle());
                    // Binding is a plain substring test, so field "Price" binds as "price"
                    // wherever "price" appears, even inside a longer word.
                    final String expression = calcOptions.getExpression().toLowerCase();
                    if (expression.contains(variableName)) {
                        variableResolver.addField(variableName, f);
                    }

                    if (f.getTemplate().getController() instanceof LinkToEntryFieldController) {
                        if (expression.contains(variableName + ".") || expression.contains(variableName + "?") ||
                                expression.contains(variableName + ":") || expression.contains(variableName + "@")) {
                            variableResolver.addRefField(f);
                        }
                    }
        });
    }

    public static String getCalcVariableValue(EntryField f){
        FieldControllerBase controller = f.getTemplate().getController();
        // Empty numeric fields count as "0" so that arithmetic still works; other empty fields
        // become the empty string literal ''.
        if (controller.isEmptyValue(f)) return controller instanceof IFieldDoubleValue ? "0" : "''";
        return ((ICalcValue) controller).getCalcValue(f);
    }

    /**
     * Operator, bracket and quote characters that would break a name apart in an expression. '.',
     * '?', ':' and '@' are absent, so ref paths survive escaping.
     */
    private static Set<Character> notAllowedCalcVariableSymbols = new HashSet<>(Arrays.asList('+', '-', '!', '*', '/', '%', '<', '=', '>', '&', '|', '#', '~', '^', '(', ')', '[', ']', '{', '}', '\"', '\'', '\\'));

    public static String escapeVariableName(String name){
        StringBuilder result = new StringBuilder();

        // The leading digit is replaced rather than prefixed, so "2nd total" becomes "_nd total".
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            name = '_' + name.substring(1);
        }

        for(char c : name.toCharArray()) {
            if (!notAllowedCalcVariableSymbols.contains(c)) {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        // Lowercased to match the lowercased expression and the resolver's lookups; "Cost+Tax"
        // gives "cost_tax".
        return result.toString().toLowerCase();
    }

    @Override
    public void evaluate(Entry entry) {
        String strResult;
        Double numberResult = null;
        try{
            setEvaluatorVariables(entry);
            strResult = evaluate(calcOptions.getExpression(), false, true);
            if (calcOptions.isNumericResult()){
                // A numeric result must parse as a double; the string is then cleared so only the
                // real content holds the value.
                numberResult = Double.parseDouble(strResult);
                strResult = null;
            }
        } catch (Exception e){
            log.log(Level.WARNING, "Can't evaluate expression: "+calcOptions.getExpression(), e);
            // On any failure the number stays null and the message is kept as text, so the field
            // shows the error.
            strResult = e.getMessage();

        }
        // Both contents are overwritten on every run, so a failed evaluation replaces an earlier
        // value.
        EntryField calcField = entry.getField(calcTemplate.getNumber());
        calcField.getContent().setRealContent(numberResult);
        calcField.getContent().setStringContent(strResult);
    }
}
