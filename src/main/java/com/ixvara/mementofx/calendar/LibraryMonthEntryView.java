/*
 * Stores the color and installs a skin that, after each standard view update, recolors the dot and
 * sets or clears the entry's background depending on whether the entry is full-day or multi-day.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.MonthEntryView;

import impl.com.calendarfx.view.MonthEntryViewSkin;

import javafx.scene.control.Skin;
import javafx.scene.paint.Color;

/**
 * A month view entry whose dot, and for full-day and multi-day entries the background, use the
 * entry's own color.
 */
public class LibraryMonthEntryView extends MonthEntryView {

    private final Color color;

    public LibraryMonthEntryView(Entry<?> entry, Color color) {
        super(entry);
        this.color = color;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MonthEntryViewSkin(this) {
            @Override
            protected void updateView() {
                // The standard update runs first, so the custom styles are applied after it and
                // are not replaced by it.
                super.updateView();
                colorDot.setStyle("-fx-fill: " + LibraryDayEntryView.toCss(color) + ";");
                Entry<?> entry = getEntry();
                boolean wide = entry.isFullDay() || entry.isMultiDay();
                // An empty style clears a background left over from when the entry was full-day or
                // multi-day.
                LibraryMonthEntryView.this.setStyle(wide ? "-fx-background-color: " + LibraryDayEntryView.toCss(color) + ";" : "");
            }
        };
    }
}
