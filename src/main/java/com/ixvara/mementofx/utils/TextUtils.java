/*
 * Static helpers with no shared state; the converter and the comparator accept null, and plural
 * reads its patterns through CommonStrings in the user's language.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.resources.CommonStrings;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.util.StringConverter;

/**
 * Text helpers shared by the views: display-only converters, plural strings and locale-aware
 * comparison.
 */
public class TextUtils {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /**
     * A converter that only renders values. Controls that never parse text (choice boxes,
     * non-editable combo boxes, read-only cells) are its only users, so fromString is not
     * supported.
     */
    public static <T> StringConverter<T> creteStringConverter(Function<T, String> toString) {
        return new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // A null item (an empty combo box) shows as empty text.
                return object == null ? "" : toString.apply(object);
            }

            @Override
            public T fromString(String string) {
                throw new UnsupportedOperationException("Display-only converter");
            }
        };
    }

    /**
     * The string for key is a MessageFormat pattern that receives the count as {0}, so plural
     * forms are written with a choice format, e.g.
     * "{0,choice,0#no entries|1#one entry|1<{0,number,integer} entries}".
     */
    public static String plural(String key, long count) {
        // The long count fills {0}; with the pattern above, 0 gives "no entries", 1 "one entry"
        // and 5 "5 entries".
        return MessageFormat.format(CommonStrings.getString(key), count);
    }

    /**
     * Compares with the collator of the default locale. Null sorts before any text.
     */
    public static int compareWithCollator(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            // lhs null and rhs "a" gives -1; both null gives 0.
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        // The collator is fetched on each call, so a change of the default locale takes effect at
        // once.
        return Collator.getInstance().compare(lhs, rhs);
    }

    /**
     * A plain shape check: one '@', no spaces, and a dot in the domain part.
     */
    public static boolean validateEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }
}
