/*
 * Edits a millisecond duration as a row of digit-only fields, one per unit from maxAccuracy down
 * to minAccuracy. Each field carries its unit as user data. getValue multiplies each field by its
 * unit's round value and adds them up. setValue uses DateUtils to split a duration into per-unit
 * counts and writes the count for each field's unit.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.units.TimeUnits;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.textfield.CustomTextField;

/**
 * Edits a duration in milliseconds as one whole-number field per unit, from the maximum unit on the
 * left down to the minimum unit. Each field has the unit's name as its id and shows the unit sign
 * on its right.
 */
public class DurationTextField extends GridPane {

    private final TimeUnits minAccuracy;
    private final TimeUnits maxAccuracy;
    private final List<CustomTextField> textFields = new ArrayList<>();

    public DurationTextField(TimeUnits minAccuracy, TimeUnits maxAccuracy, double value) {
        this.minAccuracy = minAccuracy;
        this.maxAccuracy = maxAccuracy;
        setHgap(5);

        int column = 0;
        // Walks the enum ordinals downward, so grid columns and the textFields list run from the
        // maximum to the minimum unit.
        for (int i = maxAccuracy.ordinal(); i >= minAccuracy.ordinal(); --i) {
            TimeUnits unit = TimeUnits.values()[i];
            CustomTextField textField = new CustomTextField();
            textField.setId(unit.name());
            // getValue and setValue read the unit from here.
            textField.setUserData(unit);
            textField.setRight(new Label(unit.getSymbol()));
            textField.setPrefColumnCount(3);
            // Only digits can be typed; an empty field counts as 0.
            textField.setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("\\d*") ? change : null));
            // Runs from the constructor, so fields of a subclass are not yet set when an override
            // runs.
            onCustomizeTextField(textField);
            add(textField, column++, 0);
            textFields.add(textField);
        }

        setValue(value);
    }

    /**
     * Called once for every unit field while the control is built, before the value is set. By
     * default the fields share the width of the control.
     */
    protected void onCustomizeTextField(CustomTextField customTextField) {
        customTextField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(customTextField, Priority.ALWAYS);
    }

    public List<CustomTextField> getTextFields() {
        return textFields;
    }

    /**
     * The duration in milliseconds: the sum of every field times its unit.
     */
    public double getValue() {
        long duration = 0;
        for (CustomTextField textField : textFields) {
            // toLong gives 0 for empty or unreadable text; a field holding 2 whose unit round
            // value is 1000 adds 2000.
            duration += NumberUtils.toLong(textField.getText(), 0) * ((TimeUnits) textField.getUserData()).getRoundValue();
        }
        return duration;
    }

    /**
     * Splits the milliseconds over the shown units. What is below the minimum unit is dropped, and
     * what is above the maximum unit goes into the maximum unit.
     */
    public void setValue(double value) {
        // The cast drops any fraction of a millisecond. The filter lets only the shown units take
        // part in the split.
        int[] timeByUnits = DateUtils.splitDurationByUnits((long) value,
                unit -> unit.ordinal() >= minAccuracy.ordinal() && unit.ordinal() <= maxAccuracy.ordinal());
        for (CustomTextField textField : textFields) {
            // The result array is indexed by unit ordinal, so each field reads its own unit's
            // count.
            textField.setText(String.valueOf(timeByUnits[((TimeUnits) textField.getUserData()).ordinal()]));
        }
    }
}
