/*
 * Adds dateAdd to the JEval expression evaluator, which calls execute with the raw argument text
 * and takes the returned text as the result.
 */
package com.ixvara.mementofx.calc.functions;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements dateAdd(date, days): the date (Unix time in seconds) moved by a whole number of
 * calendar days, in seconds. Fractions of a day are dropped.
 */
public class DateAddFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        ArrayList numbers = FunctionHelper.getDoubles(arguments, ',');
        // Anything but exactly two numbers, e.g. dateAdd(x), is rejected.
        if (numbers.size() != 2) {
            throw new FunctionException("Two arguments are required.");
        }

        long seconds = ((Double) numbers.get(0)).longValue();
        // longValue truncates toward zero, e.g. 1.9 days gives 1 and -1.5 gives -1.
        long days = ((Double) numbers.get(1)).longValue();
        // Calendar days in the local zone, so the time of day survives a daylight saving change.
        long result = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).plusDays(days).toEpochSecond();
        // The result is written as whole seconds, e.g. 0 plus 1 day gives 86400 in a zone with no
        // clock change that day.
        return new FunctionResult(String.valueOf(result), 0);
    }

    @Override
    public String getName() {
        return "dateAdd";
    }
}
