package com.ixvara.mementofx.aggr.functions;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.resources.CommonStrings;

/**
 * Every function is used in the same order: createAccumulateObject once per item, accumulate once
 * per entry's field, then getTextResult once on the final state.
 */
public interface IAggrFunction<T> extends ITitledObject {

    String getCode();
    T createAccumulateObject();
    void accumulate(T accumulateObject, EntryField field);
    String getTextResult(T accumulateObject, FieldTemplate template, AggrItem.ResultFormat resultFormat);

    /**
     * Controllers that do not implement IAggrField support no functions.
     */
    default boolean isSupport(FieldControllerBase type) {
        return type instanceof IAggrField ? ((IAggrField)type).isSupportAggregation(this) : false;
    }

    @Override
    default String getTitle() {
        // The title key is built from the code, so "sum" reads "aggregation.function.sum".
        return CommonStrings.getString("aggregation.function." + getCode());
    }
}
