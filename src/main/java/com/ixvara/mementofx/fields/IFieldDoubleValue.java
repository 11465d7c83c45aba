/*
 * Declares how a field exposes a numeric value for aggregation and the format that shows it as
 * text.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrField;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.Format;

public interface IFieldDoubleValue  extends IAggrField{
    public Double getDoubleValue(EntryField field);
    public Format getDoubleValueTextFormat(FieldTemplate field);
}
