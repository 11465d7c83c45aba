/*
 * Defines how a parsed value is written into an entry field. parse takes text plus formatter
 * options, and the default parseJavaScript turns a script value into text and parses it with the
 * default options.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

import org.mozilla.javascript.Context;

public interface IFieldParser<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {

    /**
     * Checked exception for values that cannot be turned into field content.
     */
    class FieldParseException extends Exception {
        public FieldParseException(String message, Throwable cause) {
            super(message, cause);
        }
        public FieldParseException(Throwable cause) {
            super(cause);
        }
        public FieldParseException(String message) {
            super(message);
        }
    }

    void parse(EntryField field, String value, T options) throws FieldParseException;

    default void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        parse(field, javaScriptObjectToString(obj), getDefaultParserOptions());
    }

    default String javaScriptObjectToString(Object obj) {
        // Null is kept as null instead of being converted by Rhino, so parse receives no value.
        String ret = obj != null ? Context.toString(obj) : null;
        return ret;
    }
}
