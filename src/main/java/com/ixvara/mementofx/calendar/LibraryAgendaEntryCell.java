/*
 * Replaces the agenda cell's entry graphic with a small circle filled with the color that the
 * supplied function gives for each entry.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.AgendaView;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * An agenda list cell whose entry dots use each entry's own color.
 */
public class LibraryAgendaEntryCell extends AgendaView.AgendaEntryCell {

    private final Function<Entry<?>, Color> colorGetter;

    public LibraryAgendaEntryCell(AgendaView agendaView, Function<Entry<?>, Color> colorGetter) {
        super(agendaView);
        this.colorGetter = colorGetter;
    }

    @Override
    protected Node createEntryGraphic(Entry<?> entry) {
        Circle circle = new Circle(4);
        // An inline style takes precedence over stylesheet rules, so this fill wins over the
        // calendar CSS; toCss turns the color into an rgba() value.
        circle.setStyle("-fx-fill: " + LibraryDayEntryView.toCss(colorGetter.apply(entry)) + ";");
        return circle;
    }
}
