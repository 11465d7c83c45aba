/*
 * Parses its single argument as a number of Unix seconds, truncates it, and passes it to format.
 * Subclasses override format to produce date-time, time or duration text; the result is always
 * returned as a string.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements secToDate(seconds): the date of a Unix time in seconds, as text in the default locale's
 * format. The other secTo* functions take their argument the same way and give another text.
 */
public class SecToDateFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        Double seconds;
        try {
            // The whole argument string is parsed as one number, so a second argument or any
            // non-numeric text fails here and is reported as a FunctionException.
            seconds = Double.valueOf(arguments);
        } catch (Exception e) {
            throw new FunctionException("Invalid argument.", e);
        }

        return new FunctionResult(format(seconds.longValue()), 1);
    }

    protected String format(long seconds) {
        // Seconds are scaled to the milliseconds Date expects.
        return DateFormat.getDateInstance().format(new Date(seconds * 1000));
    }

    @Override
    public String getName() {
        return "secToDate";
    }
}
