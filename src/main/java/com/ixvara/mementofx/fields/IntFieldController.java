/*
 * Integer field type: entry values live in the content's int slot, and cards edit them through an
 * integer text box. The template keeps an optional default as its int content plus a string
 * marker, "auto" or "prev", which DefaultIntValue reads and writes back. createDefaultEmptyContent
 * turns that default into a value for each new entry. The property-sheet callbacks in
 * getFieldProperties read the template again on every change and save through DefaultIntValue.save
 * or saveJsonOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.ui.table.IntTableCell;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntFieldController extends NumberFieldController {

    @Override
    public String getTitle() {
        return "field.type.int";
    }

    @Override
    public String getCode() {
        return "ft_int";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getIntContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        return new IntegerTextField(getRawStringValue(field));
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The cast relies on the edit node holding the IntegerTextField made by
        // createTextInputControl; any other control type throws ClassCastException here.
        IntegerTextField textField = (IntegerTextField)getTextInputControl(node);
        field.getContent().setIntContent(textField.getIntValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();

        // A null int content on the template means no default, so the new entry starts with no
        // value at all.
        if (template.getContent().getIntContent() == null) return content;

        final DefaultIntValue defValue = new DefaultIntValue(template.getContent());
        content.setIntContent(defValue.startInt);
        // Autoincrement takes one more than the largest stored value, e.g. max 7 gives 8; when
        // that max is 0 or below the start value is used plus one, so a start of 10 gives 11.
        if (defValue.autoincrement) {
            int maxValue = ModelUtils.getMaxIntContentByTemplate(template);
            content.setIntContent(maxValue > 0 ? maxValue + 1 : (defValue.startInt + 1));
        } else if (defValue.previous) {
            EntryField lastField = ModelUtils.getLastEntryField(template);
            // Copies the last entry's int content even when that content is null; the start value
            // is used only when no last entry exists.
            content.setIntContent(lastField != null ? lastField.getContent().getIntContent() : Integer.valueOf(defValue.startInt));
        } else {
            content.setIntContent(defValue.startInt);
        }
        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    /**
     * Holds the template default as plain fields: the constructor decodes the template content and
     * save encodes it back. If both flags were set, autoincrement wins in save and in
     * getSpecialValue.
     */
    public static class DefaultIntValue implements Serializable {

        //we cant handle null value. so set 0 value without any special option
        private int startInt;
        private boolean autoincrement;

        private boolean previous;

        public DefaultIntValue() {
        }

        public DefaultIntValue(FieldContent content) {
            // Unboxing a null int content throws NullPointerException, so every caller here checks
            // for null first.
            this.startInt = content.getIntContent();
            this.autoincrement = StringUtils.equals("auto", content.getStringContent());
            this.previous = StringUtils.equals("prev", content.getStringContent());
        }

        public void save(FieldTemplate template) {
            FieldContent content = template.getContent();
            content.setIntContent(startInt);
            if (autoincrement) {
                content.setStringContent("auto");
            } else if (previous) {
                content.setStringContent("prev");
            } else {
                content.setStringContent(null);
            }
        }

        /**
         * Unboxes the value, so a null argument throws; callers pass a parsed number or 0.
         */
        public void setIntAndSave(FieldTemplate template, Integer value) {
            startInt = value;
            save(template);
        }

        public void setSpecialValueAndSave(FieldTemplate template, DefSpecialValuesTypes specialValuesType) {
            // Both flags come from the one enum value, so at most one ends up true, and NONE
            // clears the string marker to null.
            autoincrement = specialValuesType == DefSpecialValuesTypes.AUTO;
            previous = specialValuesType == DefSpecialValuesTypes.PREV;
            save(template);
        }

        public DefSpecialValuesTypes getSpecialValue() {
            return autoincrement ? DefSpecialValuesTypes.AUTO : previous ? DefSpecialValuesTypes.PREV : DefSpecialValuesTypes.NONE;
        }
    }

    private Optional<DefaultIntValue> getDefaultIntValue(FieldTemplate template) {
        //null integer content means there is no default value
        return template.getContent().getIntContent() != null ? Optional.of(new DefaultIntValue(template.getContent())) : Optional.empty();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, final ILibraryFieldsGetter controller) {

        Optional<DefaultIntValue> defaultIntValue = getDefaultIntValue(template);

        NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);

        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue",String.class, defaultIntValue.isPresent() ? String.valueOf(defaultIntValue.get().startInt) : null,(String value)-> {
                    // Reads the template again instead of reusing the value captured above, so
                    // changes made through the other default item after the sheet was built are
                    // kept.
                    DefaultIntValue defaultIntValue1 = getDefaultIntValue(template).orElse(new DefaultIntValue());
                    if (NumberUtils.isNumber(value)) {
                        // Any numeric text is accepted and truncated, e.g. "12.9" becomes 12.
                        defaultIntValue1.setIntAndSave(template, NumberUtils.createNumber(value).intValue());
                    } else {
                        //execute only if integer reset
                        if (defaultIntValue1.getSpecialValue() == DefSpecialValuesTypes.NONE) {
                            // Non-numeric or empty text clears the default only when no special
                            // mode is set. A null int would make the template read as having no
                            // default, so "auto" or "prev" would then be ignored; in those modes
                            // the start is set to 0 instead.
                            template.getContent().setIntContent(null);
                        } else {
                            defaultIntValue1.setIntAndSave(template, 0);
                        }
                    }
                })
                .add("defaultSpecial", DefSpecialValuesTypes.class, defaultIntValue.isPresent() ? defaultIntValue.get().getSpecialValue() : DefSpecialValuesTypes.NONE,
                        (DefSpecialValuesTypes value)-> getDefaultIntValue(template).orElse(new DefaultIntValue()).setSpecialValueAndSave(template, value))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator, (Boolean value) -> saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(value)))
                .add("calc", Boolean.class, numberJsonOptions.showCalc, (Boolean value) -> saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(value)))
                .add("up_down_value", Integer.class, (int)numberJsonOptions.incDelta,
                        (Integer value)-> saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta(value.intValue())));

        addValidationProperty(builder, template);

        // A value that is not a NumberUnits, such as a cleared selection, saves a null unit.
        UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,(Object value)-> {
            saveJsonOptions(template, getNumberJsonOptions(template).setUnit(value instanceof NumberUnits ? (NumberUnits)value : null));
        });
        builder.add(unitMeasurePropertyItem);
        // The custom-unit item shares the unit item's custom-selection property, so it follows
        // that choice.
        builder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit,unitMeasurePropertyItem.isSelectedCustomUnitProperty(),(String s) -> {
            saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s));
        }));
        return builder.build();
    }

    /**
     * toString returns a title resolved through CommonStrings when the constant is created, so the
     * property sheet shows localized text.
     */
    private enum DefSpecialValuesTypes {
        NONE("none"),
        AUTO("field.int.autoincrement"),
        PREV("field.int.previous")
        ;

        private String title;

        DefSpecialValuesTypes(String title) {
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number value) {
        // Drops any fraction, e.g. 3.7 is shown as "3".
        inputControl.setText(String.valueOf(value.intValue()));
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        // Truncates toward zero, e.g. -2.8 is stored as -2; null clears the value.
        field.getContent().setIntContent(value != null ? Integer.valueOf(value.intValue()) : null);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new IntReportFormatter();
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // Each table cell formats through formatNumber with this template's options.
        return new IntTableCell<>(TextUtils.creteStringConverter( (Number n) -> (formatNumber(field, n))));
    }

}
