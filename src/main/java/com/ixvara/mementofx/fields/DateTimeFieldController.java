/*
 * Handles a field that holds a date plus a time of day. It converts between stored java.util.Date
 * values and the LocalDateTime shown in a DateTimePicker. Editing reads the stored Date, turns it
 * into a LocalDateTime through a Calendar, and saveCardEdit rebuilds a Date from the picker's
 * parts before saving. Display text joins a date format and a time format with a space. The class
 * also supplies this type's filter, CSV parser and exporter, report formatter, group builder and
 * table cell, and declares start and end calendar roles.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.csv.exporters.DateFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DateFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.DateFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.DateTimeFieldGroupBuilder;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.DateReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.controls.DateTimePicker;
import com.ixvara.mementofx.ui.table.DateTimeTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

import org.apache.commons.lang3.time.DateUtils;

public class DateTimeFieldController extends DateBaseFieldController<LocalDateTime> implements ICalendarField, IValidatedField {

    @Override
    public String getTitle() {
        return "field.type.datetime";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        // The date and time parts come from separate formats built from the same options; this
        // differs from formatShortDate only in the boolean passed to both getters.
        return getDisplayDateFormat(options, false).format(date)+" "+
                getDisplayTimeFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date)+" "+
                getDisplayTimeFormat(options, true).format(date);

    }

    @Override
    protected LocalDateTime createEditDateValue(Calendar cal) {
        // Calendar months are zero-based while LocalDateTime months run 1 to 12, so a Calendar
        // MONTH of 2 becomes month 3 (March). Milliseconds are dropped.
        return LocalDateTime.of(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
    }

    public LocalDateTime getLocalDateTime(EntryField entryField){
        Date date = getDateValue(entryField);
        // Returns null when no date is stored, so callers must handle an empty field.
        return (date != null) ? createEditDateValue(DateUtils.toCalendar(date)) : null;
    }

    @Override
    public String getCode() {
        return "ft_date_time";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // With MEDIUM style the picker shows seconds, while SHORT stops at minutes, so seconds are
        // editable only when the template has them.
        DatePicker datePicker = new DateTimePicker(getEditDateValue(field), isHaveSeconds(field.getTemplate()) ? FormatStyle.MEDIUM : FormatStyle.SHORT);
        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);
        return datePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        DateTimePicker dp = (DateTimePicker)node;
        LocalDateTime localDateTime = dp.getDateTimeValue();
        if(localDateTime != null) {
            // Starting from Date(0) and setting year through second leaves MILLISECOND at zero, so
            // saved values carry no leftover milliseconds. The calendar uses the default time
            // zone.
            Calendar cal = DateUtils.toCalendar(new Date(0));
            // The month goes back to zero-based, reversing the +1 in createEditDateValue.
            cal.set(localDateTime.getYear(), localDateTime.getMonthValue()-1, localDateTime.getDayOfMonth(),
                    localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond());
            saveDateValue(field, cal.getTime());
        }
        else{
            // A cleared picker stores null rather than keeping the old value.
            saveDateValue(field, null);
        }
    }

    @Override
    protected void setCardEditDate(Node node, LocalDateTime value) {
        ((DateTimePicker)node).setDateTimeValue(value);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validProperty) {
        // The field counts as valid whenever the editor text is non-empty. The text is not parsed
        // at this point.
        validProperty.bind(((DateTimePicker)node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        ((DateTimePicker)node).dateTimeValue().addListener(new ChangeListener<LocalDateTime>() {
            @Override
            public void changed(ObservableValue<? extends LocalDateTime> observable, LocalDateTime oldValue, LocalDateTime newValue) {
                // Runs on every value change, including a change to null, and passes the field
                // rather than the new value.
                callback.call(field);
            }
        });
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template){
        return DateFormat.getDateTimeInstance();
    }

    // Truncated to whole minutes, then converted to seconds
    @Override
    protected long getSecondsForCalc(Date date) {
        // Integer division drops the remainder, so 90,500 ms gives 90,500 / 60,000 = 1 minute,
        // which is 60 seconds.
        return date.getTime()/60000*60;
    }

    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        // The parsed value is read as local time in the system default zone. LocalDateTime.from
        // throws if the parsed data lacks a date or time part.
        return new DateFieldParser((field, data)-> saveDateValue(field,
                data != null ? Date.from(LocalDateTime.from(data)
                        .atZone(ZoneId.systemDefault())
                        .toInstant())
                        : null));
    }

    @Override
    public IFieldExporter getExporter() {
        return new DateFieldExporter(true, this::getEditDateValue);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        // Reports use a year-to-minute type, so they never show seconds, even when the template
        // has them.
        return new DateReportFormatter(DataTypes.dateYearToMinuteType());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateTimeFieldGroupBuilder();
    }

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        // A field of this type can mark either the start or the end of a calendar event.
        return Arrays.asList(CalendarRoles.START_EVENT, CalendarRoles.END_EVENT);
    }

    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        DateFieldJsonOption options = getDateJsonOptions(field);
        // Table cells always use the short formats, but whether seconds appear still follows the
        // template.
        return new DateTimeTableCell<>(getDisplayDateFormat(options, true), getDisplayTimeFormat(options, true), DateTimeFieldController.this.isHaveSeconds(field));
    }
}
