/*
 * Helpers that turn Rhino script values into Java lists: toList copies a script array, and
 * toStringList converts each element with Rhino's string conversion.
 */
package com.ixvara.droidbase.script.js;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;

/**
 * Conversions of script values to Java collections.
 */
public class ScriptUtils {

    /**
     * A script array as a list of its elements; null for anything else.
     */
    public static List<Object> toList(Object obj) {
        // A script array is itself a java.util.List of its elements.
        if (obj instanceof List) {
            // Copies the elements, so changes to the returned list do not reach the script array.
            return new ArrayList<Object>((List<?>) obj);
        }
        return null;
    }

    /**
     * Each element in its script string form.
     */
    public static List<String> toStringList(List<?> list) {
        // Context.toString follows JavaScript rules, so 1.0 becomes "1" and undefined becomes
        // "undefined".
        return list.stream().map(Context::toString).collect(Collectors.toList());
    }
}
