/*
 * Binds the formula name refSum to the resolver's sum aggregation by passing both to the shared
 * base class; nothing else is defined here.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

/**
 * Implements refSum('link.field') over the linked entries. Named with a prefix so that it does not
 * clash with the evaluator's own functions.
 */
public class RefSumAggregationFunction extends RefAggregationFunctionBase {
    public RefSumAggregationFunction() {
        super("refSum", new CalcVariableResolver.SumRefAggregationFunction());
    }
}
