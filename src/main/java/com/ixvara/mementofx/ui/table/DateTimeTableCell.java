/*
 * Date cell that edits date and time together with a DateTimePicker. It shows the item as the date
 * format's text, a space, then the time format's text. Conversions between Date and LocalDateTime
 * use the system default time zone. The seconds flag selects FormatStyle.MEDIUM instead of SHORT
 * for the picker.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.DateTimePicker;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBoxBase;

import org.jetbrains.annotations.NotNull;

/**
 * ячейка вывода даты
 */
public class DateTimeTableCell<E> extends DateTableCellBase<E> {
    private DateFormat timeFormat;
    private boolean seconds;

    public DateTimeTableCell(DateFormat dateFormat, DateFormat timeFormat, boolean seconds) {
        super(dateFormat);
        this.timeFormat = timeFormat;
        this.seconds = seconds;
    }

    @Override
    @NotNull
    protected String format(Date date) {
        return super.format(date) + " " + timeFormat.format(date);
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        // A null item opens the picker at the current date and time.
        DateTimePicker datePicker = new DateTimePicker(getItem() != null ? getLocalDateTime(getItem()) : LocalDateTime.now(), seconds ? FormatStyle.MEDIUM : FormatStyle.SHORT);
        // Commits on every user change of the date-time value, not on an action event, and only when
        // the validator accepts the picker.
        datePicker.dateTimeValue().addListener((observable, oldValue, newValue) -> {
            // Skips changes written by the base class through setDatePickerValue, so loading an
            // item into the picker never commits it back.
            if (settingValue)
                return;
            Platform.runLater(() -> { //Пока слушатель не сработал - значение не обновилось, запустим в очередь
                // The commit uses newValue as captured when the change fired; a null value commits
                // null.
                if (isValid(datePicker))
                    commitEdit(getDate(newValue));
            });
        });
        return datePicker;
    }

    private Date getDate(LocalDateTime value) {
        return value != null ? Date.from(value.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    private LocalDateTime getLocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date value) {
        ((DateTimePicker)datePicker).setDateTimeValue(value != null ? getLocalDateTime(value) : null);
    }
}
