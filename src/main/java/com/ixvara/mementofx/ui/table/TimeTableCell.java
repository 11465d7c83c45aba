package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBoxBase;

import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.TimePicker;

/**
 * Представляет ячейку с редактируемым временем в таблице TableView.
 * @param <E> Тип строчки
 */
public class TimeTableCell<E> extends DateTableCellBase<E> {

    private boolean seconds;

    /**
     * When seconds is false the picker offers minute precision only, so committed times have zero
     * seconds.
     */
    public TimeTableCell(DateFormat dateFormat, boolean seconds) {
        super(dateFormat);
        this.seconds = seconds;
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        // An empty cell opens the picker at the current time rather than with no value.
        TimePicker timePicker = new TimePicker(getItem() != null ? getLocalTime(getItem()) : LocalTime.now());
        timePicker.setPrecision(seconds ? TimePicker.Precision.SECOND : TimePicker.Precision.MINUTE);

        timePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Only a user change commits. The commit is deferred to a later FX pulse, and validity
            // is checked when it runs, not when the value changed.
            if (settingValue)
                return;
            Platform.runLater(() -> {
                if (isValid(timePicker)) {
                    commitEdit(getDate(newValue));
                }
            });
        });
        return timePicker;
    }

    /**
     * Преобразует время в дату.
     * @param time локальное время.
     * @return дата с заданным временем или null.
     */
    private Date getDate(LocalTime time) {
        // Only the time of day is kept. The date part is whatever local date the epoch instant
        // falls on, and milliseconds are cleared. For example, 14:30:15 becomes that date at
        // 14:30:15.000.
        if (time != null) {
            Calendar cal = DateUtils.toCalendar(new Date(0l));

            cal.set(Calendar.HOUR_OF_DAY, time.getHour());
            cal.set(Calendar.MINUTE, time.getMinute());
            cal.set(Calendar.SECOND, time.getSecond());
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }
        else {
            return null;
        }
    }

    /**
     * Преобразует дату в локальное время.
     * @param date дата или время.
     * @return локальное время.
     */
    private LocalTime getLocalTime(Date date) {
        // Milliseconds and the date part are dropped.
        Calendar cal = DateUtils.toCalendar(date);
        return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    protected void setDatePickerValue(final ComboBoxBase<? extends Temporal> picker, final Date date) {
        ((TimePicker)picker).setValue(date != null ? getLocalTime(date) : LocalTime.now());
    }
}
