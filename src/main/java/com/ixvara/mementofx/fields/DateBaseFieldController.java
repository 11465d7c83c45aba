/*
 * Shared logic for date-like fields that store their value as a decimal string of epoch
 * milliseconds in the field content. Reading goes through getDateValue, and every other view
 * derives from it: display strings through the subclass's formatDate and formatShortDate using
 * per-template patterns, a double value, seconds for calculations, a script Date, and table cells.
 * Editing converts the stored Date into the subclass's Temporal type through a Calendar, and
 * saving goes back through saveDateValue. The template's int content holds the default-value mode,
 * while display patterns live in DateFieldJsonOption and are edited through the property sheet
 * built in getFieldProperties.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class DateBaseFieldController<T extends Temporal> extends FieldControllerBase implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField {
    /**
     * Locale-dependent fallback formats, created once from the default locale when the class loads
     * and shared by all instances; they are used whenever a template leaves its pattern empty.
     */
    private static DateFormat fullDateFormat, shortDateFormat, timeFormat;

    static {
        fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * Stored in the template's int content: 1 means new entries start empty and 2 means they start
     * at the current time.
     */
    public static final int DEFAULT_VALUE_NULL = 1;
    public static final int DEFAULT_VALUE_NOW = 2;

    /**
     * SimpleDateFormat patterns offered as time choices, in 24-hour and 12-hour form, each with
     * and without seconds.
     */
    private static List<String> availableTimeFormats = Arrays.asList("HH:mm","h:mm a","HH:mm:ss","h:mm:ss a");
    /**
     * Locale-keyed lists of date patterns, null until loadDateFormats reads them lazily from the
     * bundled JSON resource.
     */
    private static Map<String,List<String>> availableDateFormats = null;
    /**
     * Choices for the default-value property; each title is looked up through CommonStrings once,
     * when the enum is initialised, and toString returns it so the property sheet shows localised
     * text.
     */
    private enum DateDefaultTypes {
        NONE("date.default.none"),
        NOW("date.default.now");

        private String title;
        DateDefaultTypes(String title)
        {
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Only the raw string is checked, so content that is present but not numeric still counts
        // as non-empty.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public String getStringValue(EntryField field) {
        Date date = getDateValue(field);
        return date != null
                ? formatDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) :
                 null;
    }

    @Override
    protected String getStringValueAsListStatus(EntryField field) {
        Date date = getDateValue(field);
        return date != null
                ? formatShortDate(getDateValue(field), getDateJsonOptions(field.getTemplate())) :
                null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parentPane) {
        Label label = new Label(getStringValue(field));
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    public Date getDateValue(EntryField field)
    {
        String strContent = field.getContent().getStringContent();
        // Content holds epoch milliseconds as text; Long.parseLong throws NumberFormatException on
        // anything non-numeric.
        return StringUtils.isEmpty(strContent) ? null : new Date(Long.parseLong(strContent));
    }

    /**
     * Date value used for comparison; subclasses may normalize it.
     */
    protected Date getDateValueNormalized(EntryField field)
    {
        return getDateValue(field);
    }

    public void saveDateValue(EntryField field, Date value)
    {
        // A null date clears the content, which isEmptyValue and getDateValue then treat as no
        // value.
        field.getContent().setStringContent(value!=null?String.valueOf(value.getTime()):null);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare orders null before any date, so empty fields sort first in ascending
        // order.
        return ObjectUtils.compare(getDateValueNormalized(field1), getDateValueNormalized(field2));
    }

    protected abstract String formatDate(Date date, DateFieldJsonOption options);
    protected abstract String formatShortDate(Date date, DateFieldJsonOption options);

    protected Date createDefaultDate(FieldTemplate template){
        // Only the NOW mode produces a date; any other int content, including 1, gives no default.
        return (isDefaultNow(template)) ? new Date() : null;
    }

    protected boolean isDefaultNow(FieldTemplate template){
        return template.getContent().getIntContent() == DEFAULT_VALUE_NOW;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        // The default is captured once, at creation, so a NOW field records the instant the
        // content was made rather than following the clock.
        FieldContent r = new FieldContent();
        Date date = createDefaultDate(template);
        if ( date != null) {
            r.setStringContent(String.valueOf(date.getTime()));
        }
        return r;
    }

    /**
     * Falls back to the template default when the field is empty, so an empty NOW field opens its
     * editor on the current time while an empty NONE field opens blank.
     */
    protected T getEditDateValue(EntryField field)
    {
        Date date = getDateValue(field);
        if ( date == null){
            date = createDefaultDate(field.getTemplate());
            if ( date == null)
                return null;
        }

        // The Calendar uses the default time zone, so the subclass reads local calendar fields
        // from it.
        return createEditDateValue(DateUtils.toCalendar(date));
    }

    protected abstract T createEditDateValue(Calendar cal);

    @Override
    public Double getDoubleValue(EntryField field) {
        Date date = getDateValue(field);
        return date != null ? Double.valueOf(date.getTime()) : null;
    }

    @Override
    public String getCalcValue(EntryField field) {
        Date date = getDateValue(field);
        return date != null ? String.valueOf(getSecondsForCalc(date)) : null;
    }

    protected long getSecondsForCalc(Date date)
    {
        // Integer division drops the milliseconds: 1,700,000,123,456 ms gives 1,700,000,123
        // seconds.
        return date.getTime() / 1000;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        Date date = getDateValue(field);
        // Builds a JavaScript Date from the millisecond value; Context.getCurrentContext needs a
        // Rhino context entered on the calling thread.
        return date != null ?
                Context.getCurrentContext().newObject(scope,"Date", new Object[]{date.getTime()}) :
                null;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Must run first, because getAvailableDateFormats below reads the map this fills.
        loadDateFormats();

        // Choosing NOW writes 2 into the template's int content and NONE writes 1, which matches
        // what isDefaultNow reads back.
        FieldPropertiesBuilder propBuilder = new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", DateDefaultTypes.class,
                                isDefaultNow(template) ? DateDefaultTypes.NOW : DateDefaultTypes.NONE,
                                (anEnum) -> template.getContent().setIntContent(anEnum==DateDefaultTypes.NOW ? DEFAULT_VALUE_NOW : DEFAULT_VALUE_NULL))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);

        DateFieldJsonOption options = getDateJsonOptions(template);

        // Subclasses decide which pattern pickers appear; each picker writes into its own
        // DateTimeFormats slot and shows the matching locale format as its default entry.
        if ( isHaveDateFormat()) {
            propBuilder.add(createDateFormatProperty("date.format.short", template, options.dateTimeFormats.shortDateFormat, getAvailableDateFormats(),
                    (dtf, f) -> dtf.shortDateFormat = f, shortDateFormat));
            propBuilder.add(createDateFormatProperty("date.format.long", template, options.dateTimeFormats.dateFormat, getAvailableDateFormats(),
                    (dtf, f) -> dtf.dateFormat = f, fullDateFormat));
        }

        if ( isHaveTimeFormat()) {
            // Both time pickers fall back to the same SHORT time format when left empty.
            propBuilder.add(createDateFormatProperty("time.format.short", template, options.dateTimeFormats.shortTimeFormat, availableTimeFormats,
                    (dtf, f) -> dtf.shortTimeFormat = f, timeFormat));
            propBuilder.add(createDateFormatProperty("time.format.long", template, options.dateTimeFormats.timeFormat, availableTimeFormats,
                    (dtf,f) -> dtf.timeFormat = f, timeFormat));
        }

        // Validation settings appear only for subclasses that also implement IValidatedField.
        if (this instanceof IValidatedField)
            ((IValidatedField)this).addValidationProperty(propBuilder, template);

        return propBuilder.build();
    }

    protected abstract boolean isHaveDateFormat();

    protected abstract boolean isHaveTimeFormat();

    @NotNull
    public SingleChoiceFieldPropertyItem<String> createDateFormatProperty(String nameKey, final FieldTemplate template, String value, List<String> availableFormats,
                                                                          BiConsumer<DateTimeFormats,String> saver, DateFormat defaultFormat) {
        ObservableList<String> formats = FXCollections.observableArrayList(availableFormats);
        // The empty string is prepended as the first choice and stands for using the locale
        // default.
        formats.add(0, "");

        // The current pattern is shown with surrounding whitespace stripped, and null is shown as
        // empty.
        return new SingleChoiceFieldPropertyItem<>(nameKey, String.class, StringUtils.stripToEmpty(value),
                (f)-> {
                    // Options are re-read from the template on each change, then the chosen slot
                    // is set and the whole object saved; picking the empty entry stores null.
                    DateFieldJsonOption opt = getDateJsonOptions(template);
                    saver.accept(opt.dateTimeFormats, StringUtils.trimToNull(f));
                    saveJsonOptions(template, opt);
                },formats, TextUtils.creteStringConverter((s) -> StringUtils.isNotEmpty(s) ?
                    new SimpleDateFormat(s).format(new Date()) :
                    defaultFormat.format(new Date()) + " - " + CommonStrings.getString("field.choice.default")));
    }

    private List<String> getAvailableDateFormats() {
        // Looks up the default locale's string form, such as en_US or de_DE, and falls back to the
        // en_US list when the resource has no entry for it.
        return availableDateFormats.containsKey(Locale.getDefault().toString()) ?
                availableDateFormats.get(Locale.getDefault().toString()) :
                availableDateFormats.get("en_US");
    }

    private static void loadDateFormats() {
        // Loads only once; later calls return at once.
        if ( availableDateFormats != null)
            return;
        try (InputStream is = MementoApp.app.getClass().getResourceAsStream("/date_formats/date_formats.json")){
            availableDateFormats = new Gson().fromJson(new JsonReader(new InputStreamReader(is)), new TypeToken<Map<String,List<String>>>(){}.getType());
        } catch (IOException e){
            // An I/O failure while reading or closing the resource is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // New templates start in the empty-default mode.
        content.setIntContent(DEFAULT_VALUE_NULL);
        return content;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        // Only the max and min aggregations are accepted for dates; every other function code is
        // refused.
        return  function.getCode().equals("max") || function.getCode().equals("min");
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object aValue) {
        // Accepts a Date or a numeric string of epoch milliseconds; any other value, null
        // included, clears the editor.
        Date date = null;
        if ( aValue instanceof Date)
            date = (Date)aValue;
        else if ( aValue instanceof String && NumberUtils.isNumber((String)aValue)){
            date = new Date(Long.parseLong((String)aValue));
        }
        setCardEditDate(node, date != null ? createEditDateValue(DateUtils.toCalendar(date)) : null);
    }

    /**
     * Expects the edit node to be a ComboBoxBase-based picker that holds the subclass's Temporal
     * type.
     */
    protected void setCardEditDate(Node node, T value) {
        ((ComboBoxBase)node).setValue(value);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return DateFieldJsonOption.class;
    }

    public DateFieldJsonOption getDateJsonOptions(FieldTemplate template){
        // The cast relies on getJsonOptionsClass naming DateFieldJsonOption as the options type.
        return (DateFieldJsonOption)super.getJsonOptions(template);
    }

    protected DateFormat getDisplayDateFormat(DateFieldJsonOption options, boolean shortFormat){
        // A missing DateTimeFormats object or an empty pattern falls back to the shared locale
        // format, SHORT for the short choice and FULL for the long one; otherwise a new
        // SimpleDateFormat is built on every call.
        String pattern = options.dateTimeFormats == null ? null :
                shortFormat ? options.dateTimeFormats.shortDateFormat : options.dateTimeFormats.dateFormat;
        return CommonUtils.isEmpty(pattern) ?
                (shortFormat ? shortDateFormat : fullDateFormat) :
                new SimpleDateFormat(pattern);
    }

    protected DateFormat getDisplayTimeFormat(DateFieldJsonOption options, boolean shortFormat){
        String pattern = options.dateTimeFormats == null ? null :
                shortFormat ? options.dateTimeFormats.shortTimeFormat : options.dateTimeFormats.timeFormat;
        // Time has a single fallback, the locale SHORT time format, for both the short and the
        // long choice.
        return CommonUtils.isEmpty(pattern) ? timeFormat : new SimpleDateFormat(pattern);
    }

    public boolean isHaveSeconds(FieldTemplate template){
        DateFieldJsonOption options = getDateJsonOptions(template);
        DateFormat format = getDisplayTimeFormat(options, false);
        // Seconds are detected by an ss in the long time pattern; a fallback format that is not a
        // SimpleDateFormat reports false.
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat)format).toPattern().contains("ss") : false;
    }

    public DateFormat getDisplayDateFormatFull(FieldTemplate template){
        return getDisplayDateFormat(getDateJsonOptions(template), false);
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Exports the raw millisecond number rather than a formatted date; empty fields export
        // null.
        return (field, options) -> isEmptyValue(field) ? null : String.valueOf(getDateValue(field).getTime());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Date> column = new FieldTableColumn<>(field);
        // Each row's value is found by the template UUID among the entry's fields, and committed
        // edits go back through saveDateValue.
        column.setCellValueFactory(param -> new SimpleObjectProperty(getDateValue(param.getValue().getField(field.getUuid()))));
        column.setCellFactory((p) -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (te,entry) -> {saveDateValue(entry,te);}));
        return column;
    }

    @NotNull
    protected abstract TableCell<Entry, Date> createTableCell(FieldTemplate field);

    public static class DateTimeFormats implements  Serializable
    {
        public String timeFormat;
        public String shortTimeFormat;
        public String dateFormatLang;
        public String dateFormat;
        public String shortDateFormat;
    }

    public static class DateFieldJsonOption extends FieldJsonOptionBase {
        /**
         * Starts with every pattern null, so all displays use the locale fallbacks until a pattern
         * is chosen.
         */
        public DateTimeFormats dateTimeFormats = new DateTimeFormats();
        public int startYear = 1900;
        public int endYear = 2100;
    }
}
