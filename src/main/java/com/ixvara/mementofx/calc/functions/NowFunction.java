/*
 * Returns the current time as whole Unix seconds, as a numeric formula result.
 */
package com.ixvara.mementofx.calc.functions;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements now(): the current Unix time in seconds, the unit date variables use.
 */
public class NowFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        // Integer division drops the milliseconds, so 5999 ms gives 5; type 0 returns the text as
        // a number.
        return new FunctionResult(String.valueOf(System.currentTimeMillis() / 1000), 0);
    }

    @Override
    public String getName() {
        return "now";
    }
}
