/*
 * Formats a formula number as text through BigDecimal and returns it as a string result. With no
 * scale, trailing zeros are stripped; with a scale, the number is rounded half up to that many
 * decimals.
 */
package com.ixvara.mementofx.calc.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements numberToString(number) and numberToString(number, scale): the number as text in
 * plain notation. Without a scale, trailing zeros are dropped (5.0 gives "5"); with one, the
 * number is rounded half up to that many decimals (3.14159, 2 gives "3.14").
 */
public class NumberToStringFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        ArrayList numbers = FunctionHelper.getDoubles(arguments, ',');
        if (numbers.size() != 1 && numbers.size() != 2) {
            throw new FunctionException("One or two arguments are required.");
        }

        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1
        // rather than its long binary expansion.
        BigDecimal number = BigDecimal.valueOf((Double) numbers.get(0));
        // The scale is truncated to an int, so 2.7 means 2. toPlainString avoids exponent form,
        // which stripTrailingZeros would otherwise give for 100 (1E+2).
        String result = numbers.size() == 2
                ? number.setScale(((Double) numbers.get(1)).intValue(), RoundingMode.HALF_UP).toPlainString()
                : number.stripTrailingZeros().toPlainString();
        // Type 1 returns the text as a string rather than a number.
        return new FunctionResult(result, 1);
    }

    @Override
    public String getName() {
        return "numberToString";
    }
}
