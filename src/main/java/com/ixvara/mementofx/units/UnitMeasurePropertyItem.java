/*
 * Single-choice property item for picking a NumberUnits value, with Boolean.FALSE as an extra
 * first choice meaning no unit, shown through UnitMeasureStringConverter.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.units.NumberUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;

/**
 * Свойство конструктора полей, задает единицы измерений.
 */
public class UnitMeasurePropertyItem extends SingleChoiceFieldPropertyItem {

    public UnitMeasurePropertyItem(NumberUnits value, Consumer saver) {
        // A null unit is stored as Boolean.FALSE, so the choice list always has a matching entry.
        super("unit", NumberUnits.class,
                value != null ? value : Boolean.FALSE,
                saver,
                FXCollections.observableArrayList(createAllowValues()),
                new UnitMeasureStringConverter());
    }

    private static List createAllowValues() {
        List units = new ArrayList();
        // The no-unit entry goes first, ahead of every NumberUnits constant in declaration order.
        units.add(Boolean.FALSE);
        units.addAll(Arrays.asList(NumberUnits.values()));
        return units;
    }

    public BooleanBinding isSelectedCustomUnitProperty() {
        // Recomputes whenever the observable held by the item changes and is true only while the
        // current value equals NumberUnits.CUSTOM.
        return Bindings.createBooleanBinding(() -> {
            return NumberUnits.CUSTOM.equals(getValue());
        }, (Observable) (this.getObservableValue().get()));
    }
}
