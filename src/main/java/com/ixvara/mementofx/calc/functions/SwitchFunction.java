/*
 * Splits the arguments into strings and walks the case/result pairs that follow the first
 * argument. It returns the result of the first case that matches the value, otherwise the trailing
 * default, otherwise an empty string. Both matching and result typing go through EvaluationResult,
 * with the single quote as the quote character.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;

import net.sourceforge.jeval.EvaluationResult;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements switch(value, case1, result1, case2, result2, ..., default): the result of the first
 * case equal to value. The default is optional; without it, no match gives an empty string.
 */
public class SwitchFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        ArrayList strings = FunctionHelper.getStrings(arguments, ',');
        if (strings.size() < 3) {
            throw new FunctionException("At least three arguments are required.");
        }

        String value = (String) strings.get(0);
        // The bound i + 1 < size keeps a lone trailing argument out of the cases. For switch(2, 1,
        // 'a', 2, 'b', 'c'), i is 1 and then 3; the second pair matches and gives b.
        for (int i = 1; i + 1 < strings.size(); i += 2) {
            if (isEqual(value, (String) strings.get(i))) {
                return toResult((String) strings.get(i + 1));
            }
        }

        // An even argument count leaves one argument after the pairs: the default.
        if (strings.size() % 2 == 0) {
            return toResult((String) strings.get(strings.size() - 1));
        }
        // An odd count leaves no default; for example, five arguments are a value and two pairs.
        return new FunctionResult("", 1);
    }

    /**
     * Numbers are compared by value (2 equals 2.0); anything else by its unquoted text.
     */
    private boolean isEqual(String value, String caseValue) {
        EvaluationResult v = new EvaluationResult(value, '\'');
        EvaluationResult c = new EvaluationResult(caseValue, '\'');
        // Values are compared as numbers only when neither side is quoted. If either side fails to
        // parse, the text comparison below decides.
        if (!v.isString() && !c.isString()) {
            try {
                return v.getDouble().doubleValue() == c.getDouble().doubleValue();
            } catch (NumberFormatException ignored) {
            }
        }
        // Quotes are removed only from quoted sides, so 'a' and a match.
        return (v.isString() ? v.getUnwrappedString() : value).equals(c.isString() ? c.getUnwrappedString() : caseValue);
    }

    /**
     * As in if(): a quoted result is returned unwrapped as a string, anything else as a number.
     */
    private FunctionResult toResult(String result) throws FunctionException {
        EvaluationResult evalResult = new EvaluationResult(result, '\'');
        if (evalResult.isString()) {
            return new FunctionResult(evalResult.getUnwrappedString(), 1);
        }
        // Unquoted text is passed on as written and typed as numeric.
        return new FunctionResult(result, 0);
    }

    @Override
    public String getName() {
        return "switch";
    }
}
