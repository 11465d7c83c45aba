/*
 * Behaves like a creteStringConverter built on getTitle, but as a named generic class that each
 * control can instantiate.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

import javafx.util.StringConverter;

/**
 * Shows titled objects by their title in choice boxes and combo boxes. The lists it serves are
 * never typed into, so fromString is not supported.
 */
public class TitledObjectStringConverter<T extends ITitledObject> extends StringConverter<T> {

    @Override
    public String toString(T object) {
        // An empty selection renders as empty text rather than "null".
        return object == null ? "" : object.getTitle();
    }

    @Override
    public T fromString(String string) {
        throw new UnsupportedOperationException("Titled objects are picked from a list");
    }
}
