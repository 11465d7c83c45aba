/*
 * Formats the distance between now and a timestamp given in seconds since the epoch as duration
 * words, returned as a string-typed value. A time 90 seconds away in either direction gives "1
 * minute 30 seconds". A zero or negative timestamp gives an empty string.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class RelativeTimeStrFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator eval, String arguments) throws FunctionException {
        Double time;
        try {
            time = new Double(arguments);
        } catch (Exception e) {
            throw new FunctionException("Invalid argument.", e);
        }

        // Fractional seconds are truncated by longValue before scaling to milliseconds, and the
        // absolute difference makes past and future times format alike.
        return new FunctionResult(time > 0 ? DurationFormatUtils.formatDurationWords(Math.abs(new Date().getTime() - time.longValue() * 1000), true, true) : "", 1);
    }

    @Override
    public String getName() {
        return "relativeTimeStr";
    }
}
