/*
 * Date cell edited with a JavaFX DatePicker. It implements the two hooks DateTableCellBase calls:
 * one to build the picker and one to write an item into it. It converts between java.util.Date and
 * LocalDate in the system default time zone.
 */
package com.ixvara.mementofx.ui.table;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;

/**
 * ячейка вывода даты
 */
public class DateTableCell<E> extends DateTableCellBase<E> {
    public DateTableCell(DateFormat dateFormat) {
        super(dateFormat);
    }


    @Override
    protected void setDatePickerValue(ComboBoxBase<? extends Temporal> datePicker, Date value) {
        ((DatePicker)datePicker).setValue(value != null ? getLocalDate(value) : null);
    }

    @Override
    protected ComboBoxBase<? extends Temporal> createDatePicker() {
        // A new picker starts at today's date when the item is null.
        DatePicker datePicker = new DatePicker(getItem() != null ? getLocalDate(getItem()) : LocalDate.now());
        // The picker's action is the commit trigger. It commits only if the validator accepts the
        // picker.
        datePicker.setOnAction(event -> Platform.runLater(() -> { //Пока слушатель не сработал - значение не обновилось, запустим в очередь
            if (isValid(datePicker)) {
                commitEdit(getDate(datePicker.getValue()));
            }
        }));
        return datePicker;
    }

    public Date getDate(LocalDate localDate) {
        // The time of day is lost. For example, an item at 15:30 that is edited and committed
        // comes back as 00:00 local time on the chosen date. A null date commits null.
        return localDate != null ? Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    private LocalDate getLocalDate(Date date) {
        // Callers pass only non-null dates.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
