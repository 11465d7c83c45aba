/*
 * Binds the formula name refMax to the resolver's maximum aggregation by passing both to the
 * shared base class; nothing else is defined here.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

/**
 * Implements refMax('link.field') over the linked entries. Named with a prefix so that it does not
 * clash with the evaluator's own functions.
 */
public class RefMaxAggregationFunction extends RefAggregationFunctionBase {
    public RefMaxAggregationFunction() {
        super("refMax", new CalcVariableResolver.MaxRefAggregationFunction());
    }
}
