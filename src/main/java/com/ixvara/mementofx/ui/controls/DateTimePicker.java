/*
 * Date picker that keeps a full LocalDateTime alongside the picker's LocalDate value and shows
 * both in its editor. Two listeners keep the date-time property and the inherited date value in
 * step. Setting the date-time pushes its date into the picker, and picking a date combines it with
 * the stored time of day. The editor text is formatted from, and parsed into, the date-time
 * through a style-based converter. Losing editor focus commits whatever was typed.
 */
package com.ixvara.mementofx.ui.controls;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.FormatStyle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateTimeStringConverter;

public class DateTimePicker extends DatePicker {

    private SimpleObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>();
    private StringConverter<LocalDateTime> dateTimeConverter;

    public DateTimePicker(LocalDateTime dateTime, FormatStyle timeStyle) {
        super(dateTime != null ? dateTime.toLocalDate() : null);
        // Short date style plus the caller's time style; a null locale lets the converter fall
        // back to the default locale.
        dateTimeConverter = new LocalDateTimeStringConverter(FormatStyle.SHORT, timeStyle, null, getChronology());
        dateTimeValue.set(dateTime);
        setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate object) {
                // Ignores the date argument and formats the stored date-time instead, so the
                // editor also shows the time.
                return DateTimePicker.this.dateTimeConverter.toString(DateTimePicker.this.dateTimeValue.get());
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null) {
                    DateTimePicker.this.dateTimeValue.set(null);
                    return null;
                }
                // Parsing the whole text updates the date-time first, and its date part then
                // becomes the picker value.
                DateTimePicker.this.dateTimeValue.set(DateTimePicker.this.dateTimeConverter.fromString(string));
                return DateTimePicker.this.dateTimeValue.get() != null ? DateTimePicker.this.dateTimeValue.get().toLocalDate() : null;
            }
        });
        dateTimeValue.addListener((observable, oldValue, newValue) -> DateTimePicker.this.setValue(newValue != null ? newValue.toLocalDate() : null));
        valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                dateTimeValue.set(null);
            } else {
                // With no stored time, a newly picked date takes the current clock time; otherwise
                // the old time is kept, so 14:30 stays 14:30 on the new day. After a push from the
                // date-time listener the rebuilt value equals the current one, so the two
                // listeners don't loop.
                if (dateTimeValue.get() == null) {
                    dateTimeValue.set(LocalDateTime.of(newValue, LocalTime.now()));
                } else {
                    dateTimeValue.set(LocalDateTime.of(newValue, dateTimeValue.get().toLocalTime()));
                }
            }
        });
        getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> { if (!newValue) DateTimePicker.this.simulateEnterPressed(); });
    }

    public StringConverter<LocalDateTime> getDateTimeConverter() {
        return dateTimeConverter;
    }

    private void simulateEnterPressed() {
        // A synthetic ENTER press lets the picker's own editor handling commit the typed text
        // through the converter.
        getEditor().fireEvent(new KeyEvent(getEditor(), getEditor(), KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));
    }

    public void setDateTimeValue(LocalDateTime dateTime) {
        dateTimeValue.set(dateTime);
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    public SimpleObjectProperty<LocalDateTime> dateTimeValue() {
        return dateTimeValue;
    }
}
