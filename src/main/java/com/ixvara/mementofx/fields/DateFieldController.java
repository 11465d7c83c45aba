/*
 * Date-only field that keeps the base class's millisecond storage but edits through a JavaFX
 * DatePicker holding a LocalDate, treating the time of day as irrelevant. Saved dates are local
 * midnight, comparisons truncate to the day, and display uses only date patterns. Import parsing,
 * export, filtering, grouping, report formatting and table cells each use their date-specific
 * variant.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.exporters.DateFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DateFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.DateFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.DateFieldGroupBuilder;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.DateReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.DateTableCell;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldController extends DateBaseFieldController<LocalDate> implements IValidatedField {
    @Override
    public String getTitle() {
        return "field.type.date";
    }

    @Override
    protected String formatDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, false).format(date);
    }

    @Override
    protected String formatShortDate(Date date, DateFieldJsonOption options) {
        return getDisplayDateFormat(options, true).format(date);
    }

    @Override
    protected LocalDate createEditDateValue(Calendar cal) {
        // Calendar.MONTH counts from 0 while LocalDate counts from 1, hence the +1: MONTH 2 with
        // DAY_OF_MONTH 5 becomes March 5.
        return LocalDate.of(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected boolean isHaveDateFormat() {
        return true;
    }

    @Override
    protected boolean isHaveTimeFormat() {
        return false;
    }

    @Override
    public String getCode() {
        return "ft_date";
    }

    @Override
    public Date getDateValueNormalized(EntryField field) {
        Date date = getDateValue(field);
        // Drops hours, minutes, seconds and milliseconds, so two entries on the same day compare
        // equal whatever time they store.
        if ( date != null)
            date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
        return date;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parentPane) {
        // An empty field opens on the template default, which is today when the default mode is
        // NOW.
        DatePicker datePicker = new DatePicker(getEditDateValue(field));
        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);
        return datePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        saveDateValue(field, getDataPickerDate((DatePicker)node));
    }

    public static Date getDataPickerDate(DatePicker dp)
    {
        LocalDate localDate = dp.getValue();
        if ( localDate != null) {
            // Starting from epoch zero keeps the millisecond field at 0, since the set call below
            // leaves milliseconds untouched; the result is local midnight, so 2024-03-05 becomes
            // month index 2, day 5, 00:00:00.000 in the default zone.
            Calendar cal = DateUtils.toCalendar(new Date(0l));
            cal.set(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth(), 0, 0, 0);
            return cal.getTime();
        }

        return null;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty indicator) {
        // The indicator only tracks whether the editor text is non-empty; it does not check that
        // the text parses as a date.
        indicator.bind(((DatePicker)node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    /**
     * The callback fires on every change to the editor text, not only when a date is committed.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        ((DatePicker)node).getEditor().textProperty().addListener((observable, oldValue, newValue) -> {callback.call(field);});
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // The double value is epoch milliseconds, which DateFormat.format accepts as a Number and
        // renders as a date.
        return DateFormat.getDateInstance();
    }

    @Override
    public IFieldParser getFieldParser() {
        return new DateFieldParser((field,dateTime) -> {
            // Parsed values are reduced to their date and stored as midnight in the system zone;
            // LocalDate.from throws DateTimeException when the temporal holds no date.
            saveDateValue(field, dateTime != null ? Date.from(LocalDate.from(dateTime).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()) : null);
        });
    }

    @Override
    public IFieldExporter getExporter() {
        return new DateFieldExporter(false, this::getEditDateValue);
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new DateReportFormatter(DataTypes.dateType());
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new DateFieldGroupBuilder();
    }

    @Override
    protected TableCell<Entry, Date> createTableCell(FieldTemplate field) {
        // Table cells use the short display pattern.
        return new DateTableCell<>(getDisplayDateFormat(getDateJsonOptions(field), true));
    }
}
