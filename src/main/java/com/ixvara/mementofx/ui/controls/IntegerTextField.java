/*
 * A text field for one int value. isAccessible lets through only text that Integer.parseInt reads,
 * plus the two partial states "" and "-". getIntValue treats those two states as no number, and
 * inc steps the value while keeping it within the int range.
 */
package com.ixvara.mementofx.ui.controls;

import org.apache.commons.lang3.StringUtils;

/**
 * Text field that accepts only a whole number within the int range. While typing, an empty text
 * and a lone minus sign are accepted too.
 */
public class IntegerTextField extends ValidatedTextField implements INumericTextField {

    public IntegerTextField() {
        super();
    }

    public IntegerTextField(String text) {
        super(text);
    }

    @Override
    protected boolean isAccessible(String newValue) {
        if (StringUtils.isEmpty(newValue) || "-".equals(newValue)) {
            return true;
        }
        try {
            // parseInt also rejects values out of int range, such as 2147483648, and accepts a
            // leading plus sign.
            Integer.parseInt(newValue);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null when there is no number, that is for an empty text or a lone minus sign.
     */
    public Integer getIntValue() {
        String text = getText();
        if (StringUtils.isEmpty(text) || "-".equals(text)) {
            return null;
        }
        // Any other text that passed isAccessible parses here without error.
        return Integer.valueOf(text);
    }

    @Override
    public void inc(double delta) {
        Integer value = getIntValue();
        // The step is truncated to a whole number, so 1.5 steps by 1.
        long newValue = (value != null ? value : 0) + (long) delta;
        // A result outside the int range would be refused by isAccessible, so it is clamped.
        setText(String.valueOf(Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, newValue))));
    }
}
