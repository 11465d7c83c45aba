/*
 * Binds the formula name refMin to the resolver's minimum aggregation by passing both to the
 * shared base class; nothing else is defined here.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;

/**
 * Implements refMin('link.field') over the linked entries. Named with a prefix so that it does not
 * clash with the evaluator's own functions.
 */
public class RefMinAggregationFunction extends RefAggregationFunctionBase {
    public RefMinAggregationFunction() {
        super("refMin", new CalcVariableResolver.MinRefAggregationFunction());
    }
}
