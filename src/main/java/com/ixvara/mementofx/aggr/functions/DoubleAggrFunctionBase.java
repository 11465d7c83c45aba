/*
 * Shared code for aggregations over numeric field values held in a DoubleAccumulator. accumulate
 * reads each field's value through its controller and skips nulls, so empty fields do not count
 * toward the average. getTextResult picks a number format, either from the item's ResultFormat or
 * from the field's own format, and then adds units when the field is a measure field.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.IMeasureField;
import com.ixvara.units.NumberUnits;

import java.text.Format;
import java.text.NumberFormat;
import java.util.concurrent.atomic.DoubleAccumulator;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

public abstract class DoubleAggrFunctionBase implements IAggrFunction<DoubleAccumulator> {

    @Override
    public void accumulate(DoubleAccumulator accumulateObject, EntryField field) {
        // The field's controller must implement IFieldDoubleValue, or this cast throws.
        IFieldDoubleValue valueController = (IFieldDoubleValue)field.getTemplate().getController();
        Double value = valueController.getDoubleValue(field);
        if (value != null) {
            accumulateObject.accumulate(value);
        }
    }

    @Override
    public String getTextResult(DoubleAccumulator accumulateObject, FieldTemplate template, AggrItem.ResultFormat resultFormat) {
        // Infinity is what min and max leave when no value was added; it is formatted plainly,
        // with no scale or units.
        if (Double.valueOf(accumulateObject.doubleValue()).isInfinite()) {
            return NumberFormat.getInstance().format(accumulateObject.doubleValue());
        }

        Object result = accumulateObject.doubleValue();
        Format format;
        if (resultFormat != null) {
            format = CalcOptions.createDoubleResultFormat(resultFormat.getType(), resultFormat.getScale(), template);
            result = CalcOptions.customizeResultDouble((Double) result, resultFormat.getType());
        } else  {
            // Without a result format the field's own value format is used.
            format = ((IFieldDoubleValue)template.getController()).getDoubleValueTextFormat(template);
        }

        if (template.getController() instanceof IMeasureField) {
            IMeasureField measureField = (IMeasureField) template.getController();
            NumberUnits unit = measureField.getNumberUnit(template);
            if (unit != null) {
                // A custom unit is text appended after the number, not a unit that MeasureFormat
                // can render.
                if (unit == NumberUnits.CUSTOM) {
                    return format.format(result) + " " + measureField.getCustomNumberUnit(template);
                } else {
                    // This cast requires the chosen format to be a NumberFormat.
                    format = MeasureFormat.getInstance((NumberFormat) format, UnitFormat.getInstance());
                    result = Measure.valueOf(((Number)result).doubleValue(), unit.getUnit());
                }
            }
        }

        return format.format(result);
    }
}
