package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;

public class SumAggrFunction extends DoubleAggrFunctionBase {

    @Override
    public String getCode() {
        return "sum";
    }

    @Override
    public DoubleAccumulator createAccumulateObject() {
        // Starts at zero, so entries without values give a sum of 0.
        return new DoubleAccumulator((left, right) -> left + right, 0d);
    }



}
