package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;

public class MaxAggrFunction extends DoubleAggrFunctionBase {

    @Override
    public String getCode() {
        return "max";
    }

    @Override
    public DoubleAccumulator createAccumulateObject() {
        // Starts at negative infinity, so with no values the result stays infinite and is printed
        // as infinity.
        return new DoubleAccumulator(Double::max, Double.NEGATIVE_INFINITY);
    }

}
