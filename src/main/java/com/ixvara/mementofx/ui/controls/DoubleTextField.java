/*
 * A text field that holds one number in a given NumberFormat. isAccessible accepts typed text only
 * if the format can read all of it. Besides that, an empty text and a lone "-" are allowed as
 * steps on the way to a number. The getters, the setter and inc all read and write the text
 * through the same format.
 */
package com.ixvara.mementofx.ui.controls;

import java.text.NumberFormat;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

/**
 * Text field that accepts only a number the given format can read. While typing, an empty text
 * and a lone minus sign are accepted too.
 */
public class DoubleTextField extends ValidatedTextField implements INumericTextField {

    private NumberFormat format;

    /**
     * A null value starts the field empty.
     */
    public DoubleTextField(Double value, NumberFormat format) {
        // Uses the format parameter, because the field is not yet set while the superclass
        // constructor runs.
        super(value != null ? format.format(value) : "");
        this.format = format;
    }

    @Override
    protected boolean isAccessible(String newValue) {
        if (StringUtils.isEmpty(newValue) || "-".equals(newValue)) {
            return true;
        }
        // Uses the same whole-text rule as the getters, so any accepted text other than "" or "-"
        // reads as a number.
        return parse(newValue) != null;
    }

    /**
     * The whole text must be read by the format, so "12abc" gives null.
     */
    private Number parse(String text) {
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(text, position);
        // For "12abc" the parser stops at index 2, which is not 5, so the result is null.
        return position.getIndex() == text.length() ? number : null;
    }

    /**
     * Null when the field holds no number.
     */
    public Double getDoubleValue() {
        String text = getText();
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        Number number = parse(text);
        // A lone "-" gets through the empty check but fails to parse, so it gives null here.
        return number != null ? number.doubleValue() : null;
    }

    /**
     * Like getDoubleValue, but no number gives 0.
     */
    public double getDoubleValuePrimitive() {
        Double value = getDoubleValue();
        return value != null ? value : 0.0;
    }

    /**
     * A null number empties the field.
     */
    public void setNumberValue(Number number) {
        setText(number != null ? format.format(number) : "");
    }

    @Override
    public void inc(double delta) {
        // With text "2.5" and delta 1, the field shows 3.5 in the field's format; an empty field
        // would show 1.
        setNumberValue(getDoubleValuePrimitive() + delta);
    }
}
