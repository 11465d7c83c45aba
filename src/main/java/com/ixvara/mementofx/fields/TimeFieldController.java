/*
 * Edits and stores a time of day as a Date whose hour, minute and second alone carry meaning, and
 * compares, aggregates and converts it as seconds since midnight. The card editor is a TimePicker,
 * whose LocalTime is saved on the epoch day with milliseconds zeroed; CSV import goes through the
 * same save path. Export and the editor's starting value both come from getEditDateValue, and
 * display and table cells share the template's time format options.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TimeFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TimeFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.formatters.DateReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.TimeTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.TimePicker;
import org.jetbrains.annotations.NotNull;

public class TimeFieldController extends DateBaseFieldController<LocalTime> implements ICalendarField {

    @Override
    public String getTitle() {
        return "field.type.time";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        // Only the time part is formatted, using the display format from the field's options; the
        // short variant passes true.
        return getDisplayTimeFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayTimeFormat(options, true).format(date);
    }

    @Override
    protected LocalTime createEditDateValue(Calendar cal) {
        // Milliseconds are dropped, since values are never saved finer than a second.
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return false;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    @Override
    public String getCode() {
        return "ft_time_interval";
    }

    @Override
    public int compare(EntryField f1, EntryField f2) {
        // Empty fields count as 0 seconds, so they sort together with midnight.
        return Long.compare(getNumberSeconds(f1), getNumberSeconds(f2));
    }

    private long getNumberSeconds(EntryField field) {
        Date date = getDateValue(field);
        if(date == null) return 0;
        return getNumberSeconds(DateUtils.toCalendar(date));
    }

    private int getNumberSeconds(Calendar c) {
        // For example, 01:30:15 gives 3600 + 1800 + 15 = 5415 seconds.
        return (c.get(Calendar.HOUR_OF_DAY) * 3600) + (c.get(Calendar.MINUTE) * 60) + c.get(Calendar.SECOND);
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // An empty field gives null rather than 0, keeping it apart from a stored midnight.
        return isEmptyValue(field) ? null : (double)getNumberSeconds(field);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        TimePicker timePicker = new TimePicker(getEditDateValue(field));
        timePicker.setPromptText(field.getTemplate().getHint());
        // The picker shows seconds only when the template asks for them; otherwise it works in
        // minutes.
        timePicker.setPrecision(isHaveSeconds(field.getTemplate()) ? TimePicker.Precision.SECOND : TimePicker.Precision.MINUTE);
        setEditWidth(field, timePicker);
        return timePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        TimePicker timePicker = (TimePicker)node;
        LocalTime localTime = timePicker.getValue();
        saveLocalTimeValue(field, localTime);
    }

    private void saveLocalTimeValue(EntryField field, LocalTime localTime) {
        if(localTime == null){
            // A null time clears the stored value.
            saveDateValue(field, null);
        }
        else{
            // Every time is placed on the same epoch day in the default time zone, so stored
            // values differ only in hour, minute and second.
            final Calendar cal = DateUtils.toCalendar(new Date(0));
            cal.set(Calendar.HOUR_OF_DAY, localTime.getHour());
            cal.set(Calendar.MINUTE, localTime.getMinute());
            cal.set(Calendar.SECOND, localTime.getSecond());
            cal.set(Calendar.MILLISECOND, 0);
            saveDateValue(field, cal.getTime());
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validator) {
        TimePicker timePicker = (TimePicker)node;
        // Validity follows whether the picker's editor text is non-empty.
        validator.bind(timePicker.getEditor().textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        TimePicker timePicker = (TimePicker)node;
        timePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            callback.call(field);
        });
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DateFormat.getTimeInstance();
    }

    @Override
    public IFieldParser getFieldParser() {
        // Parsed values go through the same save path as card edits, and a null parse result
        // clears the field.
        return new TimeFieldParser((field, temporalAccessor) -> saveLocalTimeValue(field, temporalAccessor != null ? LocalTime.from(temporalAccessor) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        // Export reads the same LocalTime that the card editor starts with.
        return new TimeFieldExporter(this::getEditDateValue);
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> aggrFunction) {
        return true;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        // Reports format the value with an hour-to-minute time type.
        return new DateReportFormatter(DataTypes.timeHourToMinuteType());
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // In calendar views this field can fill only the duration role.
        return Collections.singletonList(CalendarRoles.DURATION_TIME);
    }

    @NotNull
    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        // Table cells use the same display format as cards and show seconds only when the template
        // asks for them.
        return new TimeTableCell<>(getDisplayTimeFormat(getDateJsonOptions(field), false), isHaveSeconds(field));
    }
}
