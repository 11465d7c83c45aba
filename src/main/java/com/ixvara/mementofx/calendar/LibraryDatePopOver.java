/*
 * Builds the year view's day pop-over from the entries on one date, drawn from every calendar of
 * every source of the date control. It sorts them and replaces the standard content with its own
 * pane only when at least one entry exists. Each row puts a colored dot and the title on the left,
 * and the start time or a full-day label on the right.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.Messages;
import com.calendarfx.view.popover.DatePopOver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * The year view's pop-over listing the entries of one day, with each entry's dot in its own
 * color. It uses the same style classes as the standard list, so the calendar CSS applies.
 */
public class LibraryDatePopOver extends DatePopOver {

    public LibraryDatePopOver(DateControl dateControl, LocalDate date, Function<Entry<?>, Color> colorGetter) {
        super(dateControl, date);

        List<Entry<?>> entries = findEntries(dateControl, date);
        // Without entries the standard "no entries" label stays.
        if (!entries.isEmpty()) {
            setContentNode(createEntriesPane(dateControl, entries, colorGetter));
        }
    }

    private static List<Entry<?>> findEntries(DateControl dateControl, LocalDate date) {
        List<Entry<?>> entries = new ArrayList<>();
        for (CalendarSource source : dateControl.getCalendarSources()) {
            for (Calendar<?> calendar : source.getCalendars()) {
                // findEntries returns a map keyed by date. A calendar with nothing on this date
                // has no key, so get returns null and that calendar is skipped.
                List<Entry<?>> dayEntries = calendar.findEntries(date, date, dateControl.getZoneId()).get(date);
                if (dayEntries != null) {
                    entries.addAll(dayEntries);
                }
            }
        }
        // Sorting uses the entries' natural order, so entries from different calendars are
        // interleaved rather than grouped by calendar.
        Collections.sort(entries);
        return entries;
    }

    private static VBox createEntriesPane(DateControl dateControl, List<Entry<?>> entries, Function<Entry<?>, Color> colorGetter) {
        VBox pane = new VBox();
        pane.getStyleClass().add("entries-pane");
        pane.setAlignment(Pos.CENTER);
        // A zero minimum size lets the pop-over shrink the pane below its content size.
        pane.setMinSize(0, 0);

        DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
        for (Entry<?> entry : entries) {
            Circle dot = new Circle(2.5);
            dot.setStyle("-fx-fill: " + LibraryDayEntryView.toCss(colorGetter.apply(entry)) + ";");

            Label title = new Label(entry.getTitle(), dot);
            title.getStyleClass().add("title");
            // An unbounded maximum size lets the title fill the row's remaining width, which keeps
            // the time at the right edge.
            title.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            BorderPane.setAlignment(title, Pos.CENTER_LEFT);

            // Timed entries show their start converted into the control's zone, so an entry stored
            // in another zone shows the local clock time.
            Label time = new Label(entry.isFullDay() ? Messages.getString("EntriesPane.FULL_DAY")
                    : timeFormatter.format(entry.getStartAsZonedDateTime().withZoneSameInstant(dateControl.getZoneId())));
            time.getStyleClass().add("time");
            BorderPane.setAlignment(time, Pos.CENTER_RIGHT);

            BorderPane row = new BorderPane(title);
            row.setRight(time);
            row.getStyleClass().add("entry");
            pane.getChildren().add(row);
        }
        return pane;
    }
}
