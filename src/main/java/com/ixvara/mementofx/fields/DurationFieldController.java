/*
 * Keeps a duration field's value as a double in the field content's real slot and renders it
 * between a minimum and maximum time unit taken from the template's JSON options. These options
 * drive the short pattern-based format and the long unit-by-unit format, the editor, the table
 * cells and the property sheet. Property editors write changed options straight back through
 * saveJsonOptions. The default value goes into the template's own content, and
 * createDefaultEmptyContent copies it into each new entry. Editing, validation and change tracking
 * all find the per-unit text fields by an id equal to the unit's enum name.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.csv.exporters.DurationFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.DurationFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.reports.formatters.DurationReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.DurationTextField;
import com.ixvara.mementofx.ui.table.DurationTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.TimeUnits;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class DurationFieldController extends FieldControllerBase implements ICalendarField, IIndexField, IFieldDoubleValue, IImportedField, ICalcValue {
    /**
     * Values stored in DurationFieldJsonOptions.format; anything other than DISPLAY_FORMAT_LONG is
     * treated as the short format by formatDuration.
     */
    public static final int DISPLAY_FORMAT_SHORT = 0;
    public static final int DISPLAY_FORMAT_LONG = 1;

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(final FieldTemplate template) {
        // The value is cast to Double and truncated to a long before formatting, so fractions are
        // dropped; parsing is not provided by this format.
        return new Format() {
            @Override
            public StringBuffer format(Object o, @NotNull StringBuffer stringBuffer, @NotNull FieldPosition fieldPosition) {
                stringBuffer.append(formatDuration(template, ((Double)o).longValue()));
                return stringBuffer;
            }

            @Override
            public Object parseObject(String s, @NotNull ParsePosition parsePosition) {
                return null;
            }
        };
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    private String formatDuration(FieldTemplate template, long val) {
        DurationFieldJsonOptions options = getDurationJsonOptions(template);
        return formatDuration(val, options);
    }

    /**
     * With the long format it delegates to formatDurationLong; otherwise it builds a commons-lang
     * pattern from the unit symbols, going from the largest allowed unit down to the smallest.
     */
    public static String formatDuration(long val, DurationFieldJsonOptions options) {
        if (options.format == DISPLAY_FORMAT_LONG) {
            return formatDurationLong(val, options.minAccuracy, options.maxAccuracy);
        } else {
            StringBuilder format = new StringBuilder();
            // Ordinals grow with unit size (the maximum list is filled upward from the minimum),
            // so counting down from maxAccuracy yields the largest unit first.
            for (int i = options.maxAccuracy.ordinal(); i >= options.minAccuracy.ordinal(); --i) {
                TimeUnits unit = TimeUnits.values()[i];
                if (format.length() > 0) {
                    // Units are joined by ":" except before MILLISECOND, which gets "." so that
                    // milliseconds read as a fractional part of seconds.
                    format.append(unit == TimeUnits.MILLISECOND ? "." : ":");
                }
                format.append(unit.getFormatSymbol());
            }
            // Negative values are clamped to zero before formatting, so a negative stored duration
            // shows as zero in every unit.
            return DurationFormatUtils.formatDuration(Math.max(0, val), format.toString());
        }
    }

    /**
     * Splits the value into per-unit amounts limited to the allowed range, then lists each
     * non-zero amount from largest unit to smallest, separated by spaces.
     */
    public static String formatDurationLong(long val, TimeUnits minAccuracy, TimeUnits maxAccuracy) {
        int[] timeByUnits = DateUtils.splitDurationByUnits(val,
                timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() && timeUnit.ordinal() <= maxAccuracy.ordinal());
        StringBuilder str = new StringBuilder();
        for (int i = TimeUnits.values().length - 1; i >= 0; --i) {
            TimeUnits unit = TimeUnits.values()[i];
            // Zero amounts are skipped, so a value with nothing in the middle unit shows only the
            // outer units.
            if (timeByUnits[unit.ordinal()] > 0) {
                if (str.length() > 0) {
                    str.append(" ");
                }
                str.append(unit.formatLong(timeByUnits[unit.ordinal()]));
            }
        }
        // When every allowed amount is zero, the result is a zero expressed in the minimum unit,
        // so the text is never empty.
        return str.length() > 0 ? str.toString() : minAccuracy.formatLong(0);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return DurationFieldJsonOptions.class;
    }

    @Override
    public String getCode() {
        return "ft_duration";
    }

    @Override
    public String getStringValue(EntryField field) {
        // Null content yields null rather than a formatted zero; otherwise the template's options
        // decide the text.
        return field.getContent().getRealContent() != null ? formatDuration(field.getTemplate(), field.getContent().getRealContent().longValue()) : null;
    }

    @Override
    public String getCalcValue(EntryField field) {
        // Scripts and calculations get the raw number as a whole-number string, with no unit
        // formatting.
        return field.getContent().getRealContent() != null ? String.valueOf(field.getContent().getRealContent().longValue()) : null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getRealContent() == null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    @Override
    public int compare(EntryField f1, EntryField f2) {
        // ObjectUtils.compare treats null as smaller than any value, so empty durations sort first
        // in ascending order.
        return ObjectUtils.compare(f1.getContent().getRealContent(), f2.getContent().getRealContent());
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // A null value opens the editor at 0, and saveCardEdit then stores 0, so saving an
        // untouched empty field leaves it non-empty.
        Double duration = getDoubleValue(field);
        GridPane gridpane = createDurationEditTextFields(duration, field.getTemplate());
        setEditWidth(field, gridpane);
        return gridpane;
    }

    @NotNull
    public DurationTextField createDurationEditTextFields(Double duration, FieldTemplate template) {
        DurationFieldJsonOptions options = getDurationJsonOptions(template);
        // The editor shows only the unit range from the template options; the value is passed as
        // is.
        return new DurationTextField(options.minAccuracy, options.maxAccuracy, duration != null ? duration : 0);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The node must be the DurationTextField built by createDurationEditTextFields, or the
        // cast fails.
        double duration = ((DurationTextField)node).getValue();
        field.getContent().setRealContent(duration);
    }

    @Override
    public String getTitle() {
        return "field.type.duration";
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        return Arrays.asList(CalendarRoles.DURATION_TIME);
    }

    @Override
    public IFieldExporter getExporter() {
        return new DurationFieldExporter();
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template,  ILibraryFieldsGetter controller) {
        // The options are read once to seed the property values; each save callback reads them
        // again so that it does not overwrite changes made by another property.
        DurationFieldJsonOptions options = getDurationJsonOptions(template);
        ObservableList<TimeUnits> maximumUnits = FXCollections.observableArrayList();
        // The maximum-unit choices start as every unit from the current minimum upward, so the
        // maximum can never be set below the minimum.
        fillAllowMaximumUnits(maximumUnits, options.minAccuracy);

        SingleChoiceFieldPropertyItem<TimeUnits> maximumTimeUnitProperty =
                createUnitPrecisionProperties("duration.unit.maximum", options.maxAccuracy,
                        (tu) -> {
                            DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                            durationOptions.maxAccuracy = tu;
                            template.getController().saveJsonOptions(template, durationOptions);
                        }, maximumUnits);

        SingleChoiceFieldPropertyItem<TimeUnits> minimumTimeUnitProperty =
                createUnitPrecisionProperties("duration.unit.minimum", options.minAccuracy,
                        (tu) -> {
                            DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                            durationOptions.minAccuracy = tu;
                            template.getController().saveJsonOptions(template, durationOptions);

                            // Changing the minimum rebuilds the maximum choices in place; if the
                            // stored maximum is now smaller than the new minimum, the maximum is
                            // set equal to the minimum. For example, moving the minimum from
                            // SECOND to a larger unit above HOUR drops HOUR from the list and sets
                            // the maximum to that new unit.
                            fillAllowMaximumUnits(maximumUnits, tu);
                            if (!maximumUnits.contains(durationOptions.maxAccuracy)) {
                                maximumTimeUnitProperty.setValue(tu);
                            } else {
                                maximumTimeUnitProperty.setValue(durationOptions.maxAccuracy);
                            }
                        }, FXCollections.observableArrayList(TimeUnits.values()));

        // The choices are the two display-format constants, shown to the user through localized
        // short and long labels.
        SingleChoiceFieldPropertyItem<Integer> formatProperty = new SingleChoiceFieldPropertyItem<Integer>("duration.format", Integer.class, options.format,
                f -> {
                    DurationFieldJsonOptions durationOptions = getDurationJsonOptions(template);
                    durationOptions.format = f;
                    template.getController().saveJsonOptions(template, durationOptions);
                },
                FXCollections.observableArrayList(0, 1),
                TextUtils.creteStringConverter(
                        f -> CommonStrings.getString(f == DISPLAY_FORMAT_SHORT ? "field.property.duration.format_short" : "field.property.duration.format_long")));

        // The unit selector has a no-op save callback and always starts at MILLISECOND; its effect
        // comes only through the listeners below, which recompute the template's default content.
        SingleChoiceFieldPropertyItem<TimeUnits> defaultPropertyUnit = createUnitPrecisionProperties("duration.default.unit", TimeUnits.MILLISECOND, tu -> {}, FXCollections.observableArrayList(TimeUnits.values()));
        // The initial text is the stored default truncated to a whole number, and its own save
        // callback does nothing; the listener below does the storing.
        FieldPropertyItem defaultPropertyValue = new FieldPropertyItem<String>("defaultValue", String.class,
                template.getContent().getRealContent() != null ? String.valueOf(template.getContent().getRealContent().longValue()) : null, o -> {});

        // The casts rely on the property items exposing their values as SimpleObjectProperty
        // instances, which is what the listeners attach to.
        SimpleObjectProperty<String> defaultValue = (SimpleObjectProperty) defaultPropertyValue.getObservableValue().get();
        SimpleObjectProperty<TimeUnits> defaultUnit = (SimpleObjectProperty) defaultPropertyUnit.getObservableValue().get();

        // The default content is the entered number multiplied by the selected unit's value
        defaultValue.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // NumberUtils.isDigits is false for null, empty, signed or decimal text, so any such
            // input clears the default to null rather than storing a partial number.
            template.getContent().setRealContent(
                    NumberUtils.isDigits(newValue) ? (double)(NumberUtils.toLong(newValue, 0) * defaultUnit.get().getRoundValue()) : null);
        });
        defaultUnit.addListener((ChangeListener<TimeUnits>) (observable, oldValue, newValue) -> {
            // A unit change only recomputes the default when the text is plain digits; otherwise
            // the stored default is left as it was.
            if (NumberUtils.isDigits(defaultValue.get())) {
                template.getContent().setRealContent((double)(newValue.getRoundValue() * NumberUtils.toLong(defaultValue.get(), 0)));
            }
        });

        return new FieldPropertiesBuilder()
                .addHint(template)
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add(minimumTimeUnitProperty)
                .add(maximumTimeUnitProperty)
                .add(formatProperty)
                .add(defaultPropertyValue)
                .add(defaultPropertyUnit)
                .build();
    }

    /**
     * Clears and refills the list in place so that the choice control bound to it sees the new
     * range; it holds the given unit and every larger unit.
     */
    private void fillAllowMaximumUnits(ObservableList<TimeUnits> maximumUnits, TimeUnits tu) {
        maximumUnits.clear();
        for (int i = tu.ordinal(); i < TimeUnits.values().length; ++i) {
            maximumUnits.add(TimeUnits.values()[i]);
        }
    }

    /**
     * The cast holds because getJsonOptionsClass declares DurationFieldJsonOptions as this field's
     * options type.
     */
    public DurationFieldJsonOptions getDurationJsonOptions(FieldTemplate template) {
        return (DurationFieldJsonOptions) getJsonOptions(template);
    }

    public SingleChoiceFieldPropertyItem<TimeUnits> createUnitPrecisionProperties(String propertyName, TimeUnits selectedUnit,
                                                                                   Consumer<TimeUnits> saved, ObservableList<TimeUnits> units) {
        // Unit labels come from localized strings keyed "uom_" plus the lower-case enum name.
        return new SingleChoiceFieldPropertyItem<TimeUnits>(propertyName, TimeUnits.class, selectedUnit,
                saved,
                units,
                TextUtils.creteStringConverter(t -> CommonStrings.getString("uom_" + t.name().toLowerCase())));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object val) {
        // Only String values are applied; text that does not parse becomes 0, and the value is
        // truncated to a long before being split into units.
        if (val instanceof String) {
            Double duration = org.apache.commons.lang3.math.NumberUtils.toDouble(val.toString(), 0);
            DurationFieldJsonOptions options = getDurationJsonOptions(field.getTemplate());
            int[] timeByUnits = DateUtils.splitDurationByUnits(duration.longValue(),
                    timeUnit -> timeUnit.ordinal() >= options.minAccuracy.ordinal() && timeUnit.ordinal() <= options.maxAccuracy.ordinal());
            // Every unit is tried, but only units that have a text field with a matching id are
            // written, so units outside the range are skipped.
            for (TimeUnits unit : TimeUnits.values()) {
                TextField textField = (TextField) node.lookup("#" + unit.name());
                if (textField != null) {
                    textField.setText(String.valueOf(timeByUnits[unit.ordinal()]));
                }
            }
        }
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        return super.isSupportInnerExportValueFrom(type)
                || type instanceof NumberFieldController
                || type instanceof ScriptFieldControllerBase;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return getDoubleValue(field);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The binding starts as constant true and is ANDed with a non-empty check per unit field
        // found, so the field is valid only when every visible unit box holds text.
        BooleanBinding booleanBinding = Bindings.createBooleanBinding(() -> true);
        for (TimeUnits unit : TimeUnits.values()) {
            TextField textField = (TextField) node.lookup("#" + unit.name());
            if (textField != null) {
                booleanBinding = Bindings.and(booleanBinding, textField.textProperty().isNotEmpty());
            }
        }
        property.bind(booleanBinding);
        return true;
    }
    @Override
    public void setEditFieldChangeListener(Node node, EntryField entryField, Callback<EntryField, Void> fieldValueChanger) {
        // One listener per unit text field, so any keystroke in any unit reports the entry field
        // as changed.
        for (TimeUnits unit : TimeUnits.values()) {
            TextField textField = (TextField) node.lookup("#" + unit.name());
            if (textField != null) {
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    fieldValueChanger.call(entryField);
                });
            }
        }
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries start with the template's default duration, which may be null when no valid
        // default was entered.
        content.setRealContent(template.getContent().getRealContent());
        return content;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DurationReportFormatter(fieldTemplate);
    }

    @Override
    public IFieldFilter getFilter() {
        return new DurationFieldFilter();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The options are captured when the column is built, so later changes to units or format
        // only show once the column is created again.
        final DurationFieldJsonOptions options = getDurationJsonOptions(field);

        FieldTableColumn<Double> column = new FieldTableColumn<>(field);
        column.setCellFactory(param -> new DurationTableCell<>(options.minAccuracy, options.maxAccuracy,
                TextUtils.creteStringConverter((duration) -> formatDuration(duration.longValue(), options))));
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(
                getDoubleValue(param.getValue().getField(field.getUuid()))
        ));
        // Committed table edits write the new double straight into the entry's real content.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> inst.getContent().setRealContent(v)));

        return column;
    }

    /**
     * Defaults are used when a template has no stored options: hours down to seconds, shown in the
     * long format.
     */
    public static class DurationFieldJsonOptions extends FieldJsonOptionBase {
        public TimeUnits maxAccuracy = TimeUnits.HOUR;
        public TimeUnits minAccuracy = TimeUnits.SECOND;
        public int format = DISPLAY_FORMAT_LONG;
    }
}
