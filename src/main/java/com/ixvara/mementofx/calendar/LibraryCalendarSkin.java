/*
 * Customizes the CalendarFX calendar view skin by resizing its toolbar columns and adding a
 * drop-down menu that switches between day, week, month and year pages. The built-in segmented
 * switcher and the new menu share one box in the toolbar's right column. Whichever of the two is
 * visible takes the space, while the other is hidden and unmanaged.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.view.CalendarView;
import com.calendarfx.view.Messages;
import com.ixvara.resources.CommonStrings;

import impl.com.calendarfx.view.CalendarViewSkin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.controlsfx.control.SegmentedButton;

public class LibraryCalendarSkin extends CalendarViewSkin {

    public LibraryCalendarSkin(CalendarView calendarView) {
        super(calendarView);
        // Relies on the parent skin having built a grid with id toolbar, holding at least three
        // column constraints, and a segmented button with id switcher. The widths 35, 5 and 60 add
        // up to 100 percent.
        GridPane toolbar = (GridPane) getNode().lookup("#toolbar");
        toolbar.getColumnConstraints().get(0).setPercentWidth(35);
        toolbar.getColumnConstraints().get(1).setPercentWidth(5);
        toolbar.getColumnConstraints().get(2).setPercentWidth(60);

        SegmentedButton switcher = (SegmentedButton) getNode().lookup("#switcher");

        // Binding managed to visible makes a hidden switcher take no layout space.
        switcher.managedProperty().bind(switcher.visibleProperty());
        ((Pane)switcher.getParent()).getChildren().remove(switcher);

        MenuButton compactPageSwitcher = new MenuButton(CommonStrings.getString("report.view"), null,
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_DAY", (event -> calendarView.showDayPage())),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_WEEK", (event -> calendarView.showWeekPage())),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_MONTH", (event -> calendarView.showMonthPage())),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_YEAR", (event -> calendarView.showYearPage()))
                );

        compactPageSwitcher.managedProperty().bind(compactPageSwitcher.visibleProperty());
        // The menu appears exactly when the built-in switcher is hidden.
        compactPageSwitcher.visibleProperty().bind(switcher.visibleProperty().not());

        HBox rightToolbarBox = new HBox(switcher, compactPageSwitcher);
        rightToolbarBox.setAlignment(Pos.CENTER_RIGHT);

        // Column 2, row 0 is the wide right-hand column sized above.
        toolbar.add(rightToolbarBox, 2, 0);
    }

    /**
     * Titles come from CalendarFX's own message bundle, under the keys the built-in toggles use.
     */
    private MenuItem createSwitchPageMenuItem(String titleId, EventHandler<ActionEvent> action) {
        MenuItem menuItem = new MenuItem(Messages.getString(titleId));
        menuItem.setOnAction(action);
        return menuItem;
    }
}
