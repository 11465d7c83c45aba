/*
 * Averages the values with a sum accumulator plus a count; for values 2, 4 and 9 the sum is 15 and
 * the count 3, giving 5.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;

public class AvgAggrFunction extends DoubleAggrFunctionBase {

    @Override
    public String getCode() {
        return "avg";
    }

    @Override
    public DoubleAccumulator createAccumulateObject() {
        return new AvgDoubleAccumulator();
    }

    /**
     * Overriding get also changes doubleValue, which getTextResult reads; with no values it
     * returns 0 rather than dividing by zero.
     */
    public static class AvgDoubleAccumulator extends DoubleAccumulator {
        private int counter;
        public AvgDoubleAccumulator() {
            super((left, right) -> left + right, 0d);
        }

        @Override
        public void accumulate(double x) {
            super.accumulate(x);
            counter++;
        }

        @Override
        public double get() {
            return counter > 0 ? super.get() / counter : 0d;
        }
    }
}
