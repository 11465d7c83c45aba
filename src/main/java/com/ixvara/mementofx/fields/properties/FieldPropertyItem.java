/*
 * Adapts one named value to a ControlsFX property sheet row and reports each change through the
 * saver it is given.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.resources.CommonStrings;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;

public class FieldPropertyItem<T> implements PropertySheet.Item {
    private String name;
    private Class<T> type;
    private SimpleObjectProperty<T> value = new SimpleObjectProperty<>();

    public FieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver) {
        this.name = name;
        this.type = type;
        this.value.set(value);
        // The listener is added after the initial set, so building the item does not call the
        // saver. Later it fires only when a new value differs from the old one.
        this.value.addListener((observable, oldValue, newValue) -> saver.accept(newValue));
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getName() {
        // The name is a key suffix: required looks up field.property.required. A null name shows
        // as an empty label.
        return name != null ? CommonStrings.getString("field.property." + name) : "";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Object getValue() {
        return value.get();
    }

    @Override
    public void setValue(Object o) {
        ((SimpleObjectProperty) value).set(o);
    }

    @Override
    public Optional<ObservableValue<? extends Object>> getObservableValue() {
        return Optional.of(value);
    }
}
