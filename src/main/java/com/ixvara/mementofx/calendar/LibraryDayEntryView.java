/*
 * Applies the color as an inline background and border style. The style is re-applied whenever the
 * selection changes, so a selected entry gets the darker background while the border stays the
 * same.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.DayEntryView;

import javafx.scene.paint.Color;

/**
 * A day or week view entry painted in the entry's own color instead of its calendar's style; a
 * selected entry is shown darker.
 */
public class LibraryDayEntryView extends DayEntryView {

    public LibraryDayEntryView(Entry<?> entry, Color color) {
        super(entry);
        updateStyle(color);
        selectedProperty().addListener((observable, oldValue, newValue) -> updateStyle(color));
    }

    private void updateStyle(Color color) {
        Color background = isSelected() ? color.darker() : color;
        setStyle("-fx-background-color: " + toCss(background) + "; -fx-border-color: " + toCss(color.darker()) + ";");
    }

    static String toCss(Color color) {
        // Channels are scaled to 0..255 and rounded, so red 0.5 gives 128 because 127.5 rounds up.
        // Opacity keeps its 0..1 value, so opaque orange becomes rgba(255,128,0,1.0).
        return String.format("rgba(%d,%d,%d,%s)", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255), color.getOpacity());
    }
}
