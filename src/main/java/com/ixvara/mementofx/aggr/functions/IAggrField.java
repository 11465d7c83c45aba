package com.ixvara.mementofx.aggr.functions;

/**
 * Controllers implementing this accept every aggregation function by default, but not a custom
 * result format.
 */
public interface IAggrField {
    default boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }
    default boolean isSupportAggregationResultFormat() {
        return false;
    }
}
