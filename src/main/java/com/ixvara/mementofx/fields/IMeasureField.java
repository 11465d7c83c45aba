package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.units.NumberUnits;

/**
 * A numeric field type that can carry a unit of measure.
 */
public interface IMeasureField {

    /**
     * Null when the field has no unit.
     */
    NumberUnits getNumberUnit(FieldTemplate field);

    /**
     * Text of the unit when getNumberUnit is NumberUnits.CUSTOM.
     */
    String getCustomNumberUnit(FieldTemplate field);
}
