/*
 * Implements a three-argument conditional for the JEval expression evaluator. The first argument
 * is parsed as a number, and any nonzero value selects the second argument, otherwise the third. A
 * chosen branch wrapped in single quotes is returned unquoted as a string result, and anything
 * else is returned as numeric result text.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;

import net.sourceforge.jeval.EvaluationResult;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class IfFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator eval, String arguments) throws FunctionException {
        ArrayList strings = FunctionHelper.getStrings(arguments, ',');
        if (strings.size() != 3) {
            throw new FunctionException("Three arguments are required.");
        }
        boolean positive;

        try {
            // For example, "0" and "0.0" pick the third argument, while "2" or "-1" pick the
            // second; text that is not a number is rejected below.
            positive = (Double.parseDouble((String) strings.get(0)) != 0.0);
        } catch (NumberFormatException e) {
            throw new FunctionException("First arguments must be boolean or number.");
        }

        String result = ((String)(positive ? strings.get(1) : strings.get(2))).trim();
        EvaluationResult evalResult = new EvaluationResult(result, '\'');
        // Type code 1 marks a string result and 0 a numeric one, so if(1, 'yes', 'no') yields yes
        // as a string, while if(0, 3, 4) yields 4 as a number.
        if (evalResult.isString()) {
            return new FunctionResult(evalResult.getUnwrappedString(), 1);
        }
        else {
            return new FunctionResult(result, 0);
        }
    }

    public String getName() {
        return "if";
    }
}
