/*
 * Abstract base for numeric field types. Subclasses decide how a number is read from an entry
 * field (getNumberValue), written back (setDoubleValue), shown for input (createTextInputControl,
 * setNumberToInputControl) and drawn in a table cell. This class builds the shared card view, edit
 * row, formatting, sorting, validation and table column on top of those four pieces. Per-template
 * settings come from NumberFieldJsonOptions through getJsonOptions. The edit row tags its input
 * with the id "text_input", and every method taking an edit view finds the input by that id, so
 * those methods expect a node built by createCardEdit.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CalculatorDialog;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.INumericTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.units.NumberUnits;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Scriptable;

public abstract class NumberFieldController extends FieldControllerBase implements IFieldDoubleValue, IIndexField,
        ICalcValue, IImportedField, IMeasureField, ICalendarField, IValidatedField {

    /**
     * JSON-backed per-template settings; the setters return this so options can be built in one
     * chain.
     */
    public static class NumberFieldJsonOptions extends FieldJsonOptionBase {
        public boolean showCalc;
        public boolean groupSeparator;

        /**
         * Holds the NumberUnits constant's name rather than the constant itself, as written by
         * setUnit; an empty or null value means no unit.
         */
        public String unit;
        /**
         * Text put after the number when unit names NumberUnits.CUSTOM.
         */
        public String customUnit;
        public boolean displayConvertUnitButton;

        /**
         * Step used by the plus and minus buttons; zero hides both buttons.
         */
        public double incDelta = 1.0;

        public NumberFieldJsonOptions setShowCalc(boolean showCalc) {
            this.showCalc = showCalc;
            return this;
        }

        public NumberFieldJsonOptions setGroupSeparator(boolean groupSeparator) {
            this.groupSeparator = groupSeparator;
            return this;
        }

        public NumberFieldJsonOptions setIncDelta(double incDelta) {
            this.incDelta = incDelta;
            return this;
        }

        public NumberFieldJsonOptions setUnit(NumberUnits unit) {
            this.unit = unit != null ? unit.name() : null;
            return this;
        }

        public NumberFieldJsonOptions setCustomUnit(String customUnit) {
            this.customUnit = customUnit;
            return this;
        }

        public boolean isHaveUnit(){
            return !CommonUtils.isEmpty(unit);
        }

    }

    public static final String IMAGE_TOOLBAR_PLUS = "/images/toolbar/plus2-16.png";

    @Override
    public NumberUnits getNumberUnit(FieldTemplate field) {
        final NumberFieldJsonOptions options = getNumberJsonOptions(field);
        // Null when no unit is set, so callers treat the field as unitless.
        return  options.isHaveUnit() ? NumberUnits.getSafe(options.unit) : null;
    }

    @Override
    public String getCustomNumberUnit(FieldTemplate field) {
        final NumberFieldJsonOptions options = getNumberJsonOptions(field);
        return options.customUnit;
    }

    @Override
    public Class< ? extends FieldJsonOptionBase > getJsonOptionsClass() {
        return NumberFieldJsonOptions.class;
    }

    protected NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate field) {
        return (NumberFieldJsonOptions) getJsonOptions(field);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label valueLabel = new Label(getStringValue(field));
        valueLabel.setStyle("-fx-font-size:14;");
        return valueLabel;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    /**
     * Any nonzero step, including a negative one, shows the buttons.
     */
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options){
        return options.incDelta != 0.0;
    }

    protected abstract TextInputControl createTextInputControl(EntryField field);

    @Override
    public Node createCardEdit(final EntryField field, final Pane parent) {
        final HBox hBox = new HBox(2);
        final NumberFieldJsonOptions options = getNumberJsonOptions(field.getTemplate());
        final TextInputControl textField = createTextInputControl(field);
        textField.setPromptText(field.getTemplate().getHint());
        // getTextInputControl looks up this id later; changing it breaks validation, change
        // listeners and setCardEditValue.
        textField.setId("text_input");
        hBox.getChildren().add(textField);
        HBox.setHgrow(textField, Priority.ALWAYS);

        // The step buttons need INumericTextField.inc, so a plain text input gets no buttons even
        // with a nonzero step.
        if (textField instanceof INumericTextField && isShowIncDecButtons(options)){
            Button incButton = new Button();
            incButton.getStyleClass().addAll("first", "button-next-text-field");
            incButton.setGraphic(UIUtils.createImageViewWithStyle("icon_plus"));
            // Options are captured when the row is built; later option changes do not reach
            // buttons already created.
            incButton.setOnAction(actionEvent -> ((INumericTextField)textField).inc(options.incDelta));
            hBox.getChildren().add(incButton);

            Button decButton = new Button();
            // The minus button closes the group only when no calculator button follows it.
            if (!options.showCalc){
                decButton.getStyleClass().add("last");
            }
            decButton.getStyleClass().add("button-next-text-field");
            decButton.setGraphic(UIUtils.createImageViewWithStyle("icon_minus"));
            decButton.setOnAction(actionEvent -> ((INumericTextField)textField).inc(- options.incDelta));
            hBox.getChildren().add(decButton);
        }
        if (options.showCalc) {
            Button calcButton = new Button();
            // The calculator button is marked last only when the step buttons precede it, that is,
            // when the box already holds more than the input.
            if (hBox.getChildren().size() > 1){
                calcButton.getStyleClass().add("last");
            }
            calcButton.getStyleClass().add("button-next-text-field");
            calcButton.setGraphic(UIUtils.createImageViewWithStyle("icon_calculator"));
            calcButton.setOnAction(actionEvent -> showCalculator(field.getTemplate(), textField));
            hBox.getChildren().add(calcButton);
        }

        setEditWidth(field, hBox);

        return hBox;
    }

    @Override
    public Control getControlForValidationDecorator(Node node) {
        return getTextInputControl(node);
    }

    private void showCalculator(FieldTemplate fieldTemplate, TextInputControl inputControl){
        // The dialog starts from the current text; when it returns no value the input is left as
        // is, otherwise the result goes through the subclass's setNumberToInputControl.
        new CalculatorDialog(fieldTemplate.getTitle(), inputControl.getText())
                .showAndWait()
                .ifPresent(doubleVal -> setNumberToInputControl(inputControl, doubleVal));
    }

    @Override
    public void setEditFieldChangeListener(Node editView, final EntryField field, final Callback<EntryField, Void> listener) {
        // Fires on every text change, including partial input, and passes the same field each time
        // rather than a parsed value.
        getTextInputControl(editView).textProperty().addListener((observable, oldValue, newValue) -> listener.call(field));
    }

    @Override
    public String getRawStringValue(EntryField field) {
        Number number = getNumberValue(field);
        // Plain Number.toString, e.g. 1234.5 stays "1234.5" whatever the grouping or unit; null
        // for an empty field.
        return number != null ? number.toString() : null;
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        Number number = getNumberValue(field);
        return number != null ? number.doubleValue() : null;
    }

    protected abstract Number getNumberValue(EntryField entryField);

    @Override
    public String getStringValue(EntryField field) {
        Number value = getNumberValue(field);
        return formatNumber(field.getTemplate(), value);
    }

    @Nullable
    protected String formatNumber(FieldTemplate template, Number value) {
        NumberFieldJsonOptions options = getNumberJsonOptions(template);
        if (value != null) {
            final DecimalFormat formatter = getDecimalFormatter(template);
            if (options.isHaveUnit()){
                return formatMeasure(formatter, value, NumberUnits.getSafe(options.unit), options.customUnit);
            }
            return formatter.format(value);
        }
        return null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return getNumberValue(field) == null;
    }

    protected DecimalFormat getDecimalFormatter(FieldTemplate field){
        final NumberFieldJsonOptions options = getNumberJsonOptions(field);
        // A fresh default-locale formatter on each call, so a caller may change it without
        // affecting other callers.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back for the
        // space separator to take effect.
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        // The space separator only shows when the groupSeparator option turns grouping on.
        formatter.setGroupingUsed(options.groupSeparator);
        return formatter;
    }

    protected String formatMeasure(DecimalFormat formatter, Number value, NumberUnits unit, String customUnit) {
        // A custom unit gives the formatted number, a space and the custom text; any other unit
        // goes through the measure formatter built on the same number formatter, so grouping
        // applies there too.
        return unit == NumberUnits.CUSTOM ? formatter.format(value) + " " + customUnit
                : MeasureFormat.getInstance(formatter, UnitFormat.getInstance()).format(Measure.valueOf(value.doubleValue(), unit.getUnit()));
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate field) {
        return getDecimalFormatter(field);
    }

    @Override
    public int compare(EntryField lhs, EntryField rhs) {
        // Nulls sort first, as ObjectUtils.compare treats null as less than any value; two
        // non-null values are compared through their own compareTo.
        return ObjectUtils.compare((Comparable)getNumberValue(lhs), (Comparable)getNumberValue(rhs));
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    protected TextInputControl getTextInputControl(Node node){
        return (TextInputControl) node.lookup("#text_input");
    }

    @Override
    public boolean bindEditValidator(Node editView, final BooleanProperty isValid) {
        // Valid exactly while the input text is non-empty; the text is not parsed here. Because
        // this is a binding, isValid cannot be set directly afterwards.
        isValid.bind(getTextInputControl(editView).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scriptScope){
        // A Double, or null for an empty field; the script scope is not consulted.
        return getDoubleValue(field);
    }

    @Override
    public void setCardEditValue(EntryField field, Node editView, Object newValue) {
        super.setCardEditValue(field, editView, newValue);
        // Numbers go straight to the input; strings are parsed as doubles with 0.0 as fallback, so
        // "abc" shows 0; other values only reach the base class.
        if (newValue instanceof Number) {
            setNumberToInputControl(getTextInputControl(editView), (Number)newValue);
        } else if (newValue instanceof String){
            Number val = NumberUtils.toDouble(newValue.toString(), 0.0);
            setNumberToInputControl(getTextInputControl(editView), val);
        }
    }

    protected abstract void setNumberToInputControl(TextInputControl inputControl, Number val);

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase dstType) {
        // Values can move to another number, rating or script field.
        return dstType instanceof NumberFieldController ||
                dstType instanceof RatingFieldController ||
                dstType instanceof ScriptFieldControllerBase;
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // A number field can serve as an event duration in hours or in minutes.
        return Arrays.asList(CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN);
    }

    public abstract void setDoubleValue(EntryField field, Double newValue);

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary localLibrary) {
        FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        // Each row's entry field is found by the template's uuid, and its number becomes the cell
        // value.
        column.setCellValueFactory(cellData -> new SimpleObjectProperty<>(getNumberValue(cellData.getValue().getField(field.getUuid()))));
        column.setCellFactory(cell -> createTableCell(field));
        // A committed Number is stored as its double value; a null commit clears the field.
        column.setOnEditCommit(TableUtils.createOnEditHandler(localLibrary, field, (v, f) -> setDoubleValue(f, (v != null) ? v.doubleValue() : null)));
        return column;
    }

    public abstract NumberTableCell<Entry> createTableCell(FieldTemplate field);
}
