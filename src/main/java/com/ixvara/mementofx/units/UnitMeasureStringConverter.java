/*
 * toString and fromString undo each other for every unit with a distinct title, and text that
 * names no unit maps back to the same Boolean.FALSE that any non-unit value prints as.
 */
package com.ixvara.mementofx.units;

import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.util.Arrays;

import javafx.util.StringConverter;

/**
 * Names the choices of the unit property: a NumberUnits by its title, and the Boolean.FALSE that
 * stands for "no unit" as "none".
 */
public class UnitMeasureStringConverter extends StringConverter<Object> {

    @Override
    public String toString(Object value) {
        // Null, Boolean.FALSE and any other non-unit value all print as the localized none string.
        return value instanceof NumberUnits ? ((NumberUnits) value).getTitle() : CommonStrings.getString("none");
    }

    /**
     * The unit whose title matches the text, or Boolean.FALSE when none matches.
     */
    @Override
    public Object fromString(String title) {
        // Exact, case-sensitive match over the constants in declaration order, so the first of two
        // units with equal titles wins.
        return Arrays.stream(NumberUnits.values())
                .filter(u -> u.getTitle().equals(title))
                .findFirst()
                .map(u -> (Object) u)
                .orElse(Boolean.FALSE);
    }
}
