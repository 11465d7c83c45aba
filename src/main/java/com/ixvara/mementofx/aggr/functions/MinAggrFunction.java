package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;

public class MinAggrFunction extends DoubleAggrFunctionBase {

    @Override
    public String getCode() {
        return "min";
    }

    @Override
    public DoubleAccumulator createAccumulateObject() {
        // Starts at positive infinity, so with no values the result stays infinite and is printed
        // as infinity.
        return new DoubleAccumulator(Double::min, Double.POSITIVE_INFINITY);
    }

}
