package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.units.TimeUnits;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements secToDuration(seconds): the duration in words, from days down to seconds, the way
 * duration fields show their long format.
 */
public class SecToDurationFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        Double seconds;
        try {
            seconds = Double.valueOf(arguments);
        } catch (Exception e) {
            throw new FunctionException("Invalid argument.", e);
        }

        return new FunctionResult(DurationFieldController.formatDurationLong(seconds.longValue() * 1000, TimeUnits.SECOND, TimeUnits.DAY), 1);
    }

    @Override
    public String getName() {
        return "secToDuration";
    }
}
