/*
 * Controller for real-number fields: the value lives in the entry field's real content, is edited
 * in a DoubleTextField that parses with the shared format, and is formatted for tables and reports
 * through the number base class. getFieldProperties builds the template's property sheet. Each of
 * its callbacks reads the number JSON options again before changing one setting and saving, so
 * settings changed by other items are kept. isHaveMeasures lets subclasses drop the unit items.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.ui.table.RealTableCell;
import com.ixvara.mementofx.units.UnitMeasureCustomPropertyItem;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.units.NumberUnits;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

/**
 * Real number field, kept in the real content.
 */
public class RealFieldController extends NumberFieldController {

    /**
     * Format of the number inside editors: the locale's decimal separator, no grouping and up to
     * 10 fraction digits. Used on the FX thread only.
     */
    public static final DecimalFormat format = new DecimalFormat("0.##########");

    @Override
    public String getTitle() {
        return "field.type.real";
    }

    @Override
    public String getCode() {
        return "ft_real";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        // The editor starts from the stored value and parses typed text with the shared format.
        return new DoubleTextField(field.getContent().getRealContent(), format);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // Assumes the input control is the DoubleTextField made by createTextInputControl; any
        // other control would throw ClassCastException.
        DoubleTextField textField = (DoubleTextField) getTextInputControl(node);
        field.getContent().setRealContent(textField.getDoubleValue());
    }

    @Override
    protected void setNumberToInputControl(TextInputControl inputControl, Number value) {
        ((DoubleTextField) inputControl).setNumberValue(value);
    }

    @Override
    public void setDoubleValue(EntryField field, Double value) {
        field.getContent().setRealContent(value);
    }

    /**
     * New entries start with the template's default value, which may be null.
     */
    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // The template's own content holds the default value; a null default leaves the new
        // entry's number unset.
        content.setRealContent(template.getContent().getRealContent());
        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    /**
     * Subclasses without units of measure (money) return false, and the unit properties are not
     * offered.
     */
    protected boolean isHaveMeasures() {
        return true;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Read once for the values first shown; the callbacks read the options again when they
        // fire.
        NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);
        // A null default is shown as an empty text value rather than the string "null".
        Double defaultValue = template.getContent().getRealContent();

        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, defaultValue != null ? String.valueOf(defaultValue) : null, (String value) -> {
                    // Read with Double rules ("2.5"). Text that is not a number, such as an empty
                    // box, clears the default.
                    template.getContent().setRealContent(NumberUtils.isCreatable(value) ? Double.valueOf(NumberUtils.toDouble(value)) : null);
                })
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator, (Boolean value) -> saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(value)))
                .add("calc", Boolean.class, numberJsonOptions.showCalc, (Boolean value) -> saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(value)));

        // The step is offered only by types that show the plus and minus buttons for the default
        // step; money never shows them.
        if (isShowIncDecButtons(new NumberFieldJsonOptions())) {
            // Probing with fresh default options asks whether the type shows the buttons at all,
            // whatever this template has saved.
            builder.add("up_down_value", Double.class, numberJsonOptions.incDelta,
                    (Double value) -> saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta(value)));
        }

        // The validation rule item is saved into the same JSON options as the settings above.
        addValidationProperty(builder, template);

        if (isHaveMeasures()) {
            // A unit is preselected only when the options have one. Any chosen value that is not a
            // NumberUnits, such as no unit, clears the stored unit.
            UnitMeasurePropertyItem unitMeasurePropertyItem = new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null, (Object value) -> {
                saveJsonOptions(template, getNumberJsonOptions(template).setUnit(value instanceof NumberUnits ? (NumberUnits) value : null));
            });
            builder.add(unitMeasurePropertyItem);
            // The custom unit item is given the unit item's selected-custom-unit property, so the
            // two items stay tied to one choice.
            builder.add(new UnitMeasureCustomPropertyItem(numberJsonOptions.customUnit, unitMeasurePropertyItem.isSelectedCustomUnitProperty(), (String s) -> {
                saveJsonOptions(template, getNumberJsonOptions(template).setCustomUnit(s));
            }));
        }
        return builder.build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        // Reports round to the same number of fraction digits as the card.
        return new DoubleReportFormatter(getDecimalFormatter(fieldTemplate).getMaximumFractionDigits());
    }

    @Override
    public NumberTableCell<Entry> createTableCell(FieldTemplate field) {
        // Table cells get their text from formatNumber with this template's options, so a table
        // shows the same text as formatNumber gives.
        return new RealTableCell<>(TextUtils.creteStringConverter((Number n) -> (formatNumber(field, n))));
    }
}
