package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements secToTime(seconds): the time of day of a Unix time in seconds, as text in the default locale's
 * format.
 */
public class SecToTimeFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        Double seconds;
        try {
            seconds = Double.valueOf(arguments);
        } catch (Exception e) {
            throw new FunctionException("Invalid argument.", e);
        }

        return new FunctionResult(DateFormat.getTimeInstance().format(new Date(seconds.longValue() * 1000)), 1);
    }

    @Override
    public String getName() {
        return "secToTime";
    }
}
