/*
 * Binds the formula name refAvg to the resolver's averaging aggregation by passing both to the
 * shared base class; nothing else is defined here.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

/**
 * Implements refAvg('link.field') over the linked entries. Named with a prefix so that it does not
 * clash with the evaluator's own functions.
 */
public class RefAvgAggregationFunction extends RefAggregationFunctionBase {
    public RefAvgAggregationFunction() {
        super("refAvg", new CalcVariableResolver.AvgRefAggregationFunction());
    }
}
