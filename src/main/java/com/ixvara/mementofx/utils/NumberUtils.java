/*
 * Lenient number parsing that returns null instead of throwing on bad input.
 */
package com.ixvara.mementofx.utils;

public class NumberUtils {

    /**
     * The integer written between the first start char and the next end char after it, e.g. 2
     * for ("name@2?attr", '@', '?'). Null when either char is missing or the text between them is
     * not an integer.
     */
    public static Integer searchIntegerBetweenChars(String text, char start, char end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        // Trace for ("name@2?attr", '@', '?'): from = 4, to = 6, and the text between is "2";
        // searching only after from also lets start and end be the same char.
        int to = text.indexOf(end, from + 1);
        if (to < 0) {
            return null;
        }
        try {
            // Spaces around the number are allowed; empty text or a value beyond int range gives
            // null.
            return Integer.valueOf(text.substring(from + 1, to).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null for null, blank or non-numeric text, so an invalid value clears the number.
     */
    public static Double parseDoubleSafe(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
