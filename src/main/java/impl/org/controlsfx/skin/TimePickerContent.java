/*
 * Builds the popup body of a time picker as stacked, non-collapsible titled panes of clickable
 * hour, minute and second cells, showing only the segments the picker's precision needs. The cells
 * of each segment are created once, in time order, so a cell's index in its list equals the hour,
 * minute or second it shows; updateContent only re-arranges them into new grids when the locale or
 * precision changes. One mouse handler per segment remembers the last clicked cell, rebuilds the
 * picker value from the remembered cells and may hide the picker, while value listeners restyle
 * the matching cells as selected.
 */
package impl.org.controlsfx.skin;

import com.ixvara.resources.CommonStrings;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DecimalStyle;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.TimePicker;
import org.controlsfx.control.cell.TimeCell;

/**
 * <p>
 * The popup content of a {@link TimePicker}.
 * </p>
 */
public class TimePickerContent extends VBox {

    private TimePicker timePicker;

    /**
     * Filled in row-major order by createTimeCells, so index n holds the cell for hour, minute or
     * second n; hourCells ends up with 24 cells, the other two with 60 each.
     */
    private List<TimeCell> hourCells = new ArrayList<>();
    private List<TimeCell> minuteCells = new ArrayList<>();
    private List<TimeCell> secondCells = new ArrayList<>();

    private ObjectProperty<TimeCell> lastFocusedHourCell = new SimpleObjectProperty<>();
    private ObjectProperty<TimeCell> lastFocusedMinuteCell = new SimpleObjectProperty<>();
    private ObjectProperty<TimeCell> lastFocusedSecondCell = new SimpleObjectProperty<>();

    private DateTimeFormatter hourCellFormatter = null;
    private static final DateTimeFormatter minuteCellFormatter = DateTimeFormatter.ofPattern("m");
    private static final DateTimeFormatter secondCellFormatter = DateTimeFormatter.ofPattern("s");

    private TimeCellEventHandler hourCellEventHandler = new TimeCellEventHandler(lastFocusedHourCell, TimePicker.Precision.HOUR);
    private TimeCellEventHandler minuteCellEventHandler = new TimeCellEventHandler(lastFocusedMinuteCell, TimePicker.Precision.MINUTE);
    private TimeCellEventHandler secondCellEventHandler = new TimeCellEventHandler(lastFocusedSecondCell, TimePicker.Precision.SECOND);

    /**
     * Segments clicked since the last updateContent; being a set, repeated clicks in one segment
     * count once toward hiding the popup.
     */
    private final Set<TimePicker.Precision> selectedPrecisions = new HashSet<>();

    private static final String USER_AGENT_STYLESHEET = "/css/timepicker.css";

    TimePickerContent(TimePicker timePicker) {
        this.timePicker = timePicker;
        this.timePicker.localeProperty().addListener(observable -> updateContent());

        getStyleClass().add("date-picker-popup");

        setSpacing(2);

        // construct content
        createHourCells();
        createMinuteCells();
        createSecondCells();
        // set the cell focus, if there is already a time value
        if (this.timePicker.getValue() != null) {
            lastFocusedHourCell.set(hourCells.get(this.timePicker.getValue().getHour()));
            lastFocusedMinuteCell.set(minuteCells.get(this.timePicker.getValue().getMinute()));
            lastFocusedSecondCell.set(secondCells.get(this.timePicker.getValue().getSecond()));
        }

        updateContent();
    }

    protected void createHourCells() {
        hourCellFormatter = usesAmPm(timePicker.getLocale()) ? DateTimeFormatter.ofPattern("h") : DateTimeFormatter.ofPattern("H");
        // Twelve columns by two rows give 24 cells, cell i standing for i hours: cell 13 maps to
        // 13 × 3,600,000 ms = 13:00 UTC and reads "1" with "h" or "13" with "H".
        createTimeCells(12, 2, 60 * 60 * 1000, hourCellFormatter, hourCellEventHandler, hourCells);
    }

    private TitledPane createHourSegment() {
        TitledPane hour = createTitledPane("timepicker.hour");
        // The extra first column holds the AM/PM labels; hours 0–11 fill row 0 and 12–23 row 1, so
        // each label sits beside its half of the day.
        int numberOfAllColums = 12 + (usesAmPm(timePicker.getLocale()) ? 1 : 0);
        GridPane hourGrid = createGridPane(numberOfAllColums, 12, 2, hourCells);
        if (usesAmPm(timePicker.getLocale())) {
            TimeCell amCell = new TimeCell();
            amCell.setText("AM");
            amCell.getStyleClass().add("time-picker-am-pm-cell");
            hourGrid.add(amCell, 0, 0);

            TimeCell pmCell = new TimeCell();
            pmCell.setText("PM");
            pmCell.getStyleClass().add("time-picker-am-pm-cell");
            hourGrid.add(pmCell, 0, 1);
        }
        hour.setContent(hourGrid);

        return hour;
    }

    protected void createMinuteCells() {
        // Ten columns by six rows give 60 cells, cell i standing for i minutes (i × 60,000 ms).
        createTimeCells(10, 6, 60 * 1000, minuteCellFormatter, minuteCellEventHandler, minuteCells);
    }

    private TitledPane createMinuteSegment() {
        TitledPane minute = createTitledPane("timepicker.minute");
        GridPane minuteGrid = createGridPane(10, 10, 6, minuteCells);
        minute.setContent(minuteGrid);

        return minute;
    }

    protected void createSecondCells() {
        createTimeCells(10, 6, 1000, secondCellFormatter, secondCellEventHandler, secondCells);
    }

    private TitledPane createSecondSegment() {
        TitledPane second = createTitledPane("timepicker.second");
        GridPane secondGrid = createGridPane(10, 10, 6, secondCells);
        second.setContent(secondGrid);

        return second;
    }

    /**
     * Clears the panes and the clicked-segment set, then adds the hour pane always, the minute
     * pane for MINUTE or SECOND precision and the second pane only for SECOND; re-adding the same
     * cell nodes to new grids moves them out of the discarded ones.
     */
    public void updateContent() {
        getChildren().clear();
        selectedPrecisions.clear();

        TitledPane hour = createHourSegment();
        getChildren().add(hour);

        if (timePicker.getPrecision().equals(TimePicker.Precision.MINUTE) || timePicker.getPrecision().equals(TimePicker.Precision.SECOND)) {
            TitledPane minute = createMinuteSegment();
            getChildren().add(minute);
        }
        if (timePicker.getPrecision().equals(TimePicker.Precision.SECOND)) {
            TitledPane second = createSecondSegment();
            getChildren().add(second);
        }
    }

    private TitledPane createTitledPane(String key) {
        TitledPane titledPane = new TitledPane();
        titledPane.setText(CommonStrings.getString(key));
        titledPane.setCollapsible(false);
        titledPane.getStyleClass().add("time-picker-titled-pane");

        return titledPane;
    }

    private GridPane createGridPane(int numberOfAllColumns, int numberOfCellColumns, int numberOfCellRows, List<TimeCell> cells) {
        GridPane gridPane = new GridPane();
        gridPane.setPadding(Insets.EMPTY);
        gridPane.setVgap(-1);
        gridPane.setHgap(-1);

        for (int row = 0; row < numberOfCellRows; row++) {
            for (int col = 0; col < numberOfCellColumns; col++) {
                // Cells are taken row-major and shifted right by numberOfAllColumns −
                // numberOfCellColumns, which is 1 for the AM/PM hour grid and 0 otherwise; e.g.
                // minute cell 37 lands at column 7, row 3. The list must hold at least rows ×
                // columns cells.
                gridPane.add(cells.get(row * numberOfCellColumns + col), col + (numberOfAllColumns - numberOfCellColumns), row);
            }
        }
        return gridPane;
    }

    private boolean usesAmPm(Locale locale) {
        // Builds the locale's medium date-time pattern and takes the pattern letter "a", the AM/PM
        // marker, as the sign of a 12-hour clock.
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.MEDIUM, FormatStyle.MEDIUM,
                IsoChronology.INSTANCE, locale);

        return pattern.contains("a");
    }

    private void createTimeCells(int numberOfColumns, int numberOfRows, int timeMultiplier, DateTimeFormatter formatter, TimeCellEventHandler eventHandler, List<TimeCell> timeCells) {
        for (int row = 0; row < numberOfRows; row++) {
            for (int col = 0; col < numberOfColumns; col++) {
                TimeCell timeCell = new TimeCell();
                timeCell.setDisable(false);
                timeCell.setStyle(null);
                timeCell.setGraphic(null);
                timeCell.setTooltip(null);
                // set time
                int time = row * numberOfColumns + col;
                // Turning the count into epoch milliseconds at UTC yields a time of day counted
                // from midnight; the largest product, 23 × 3,600,000 = 82,800,000, stays within
                // int range.
                LocalTime localTime = Instant.ofEpochMilli(time * timeMultiplier).atOffset(ZoneOffset.UTC).toLocalTime();
                String cellText = formatter.withLocale(timePicker.getLocale()).withDecimalStyle(DecimalStyle.of(timePicker.getLocale())).format(localTime);
                timeCell.setText(cellText);
                timeCell.getStyleClass().add("time-picker-cell");

                // Each cell adds its own value listener, so one value change reruns updateTimeCell
                // once per cell in the segment.
                timePicker.valueProperty().addListener(observable -> updateTimeCell(timeCell, timeCells));
                updateTimeCell(timeCell, timeCells);
                timeCell.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);

                // Stores the cell's LocalTime as its item, which updateTimeCell compares with the
                // picker value.
                timeCell.updateItem(localTime, false);

                timeCells.add(timeCell);
            }
        }
    }

    private void updateTimeCell(TimeCell timeCell, List<TimeCell> timeCells) {
        // Strips the selected style from every cell in the segment whose unit differs from the
        // value's, or from all of them when the value is null.
        for (TimeCell iTimeCell : timeCells) {
            if (timePicker.getValue() != null && getValueBasedOnList(timePicker.getValue(), timeCells) == getValueBasedOnList(iTimeCell.getItem(), timeCells)) {
                // do nothing
            } else {
                iTimeCell.getStyleClass().remove("time-picker-cell-selected");
            }
        }
        // Then marks the given cell if its unit matches; for value 14:37:05 that is hour cell 14,
        // minute cell 37 and second cell 5.
        if (timePicker.getValue() != null && getValueBasedOnList(timePicker.getValue(), timeCells) == getValueBasedOnList(timeCell.getItem(), timeCells)) {
            timeCell.getStyleClass().add("time-picker-cell-selected");
        } else {
            timeCell.getStyleClass().remove("time-picker-cell-selected");
        }
    }

    private int getValueBasedOnList(LocalTime localTime, List<TimeCell> timeCells) {
        // The list is identified by reference, so only the three field lists give a unit; a null
        // time or any other list yields -1, which never equals a real hour, minute or second.
        if (localTime == null) {
            return -1;
        } else if (timeCells == hourCells) {
            return localTime.getHour();
        } else if (timeCells == minuteCells) {
            return localTime.getMinute();
        } else if (timeCells == secondCells) {
            return localTime.getSecond();
        }
        return -1;
    }

    private void updateTimePickerValue() {
        // Because cell index equals the unit value, indexOf recovers each number; e.g. with only
        // hour cell 9 remembered the result is 09:00:00.
        int hour = hourCells.indexOf(lastFocusedHourCell.get());
        hour = (hour == -1) ? 0 : hour;

        int minute = minuteCells.indexOf(lastFocusedMinuteCell.get());
        minute = (minute == -1) ? 0 : minute;

        int second = secondCells.indexOf(lastFocusedSecondCell.get());
        second = (second == -1) ? 0 : second;

        int nanoOfSecond = 0;

        // the hour, minute or second cell is -1 if not selected yet, so we use value 0 in this case
        LocalTime localTime = LocalTime.of(hour, minute, second, nanoOfSecond);
        timePicker.setValue(localTime);
    }

    private void hidePopupOnCompletedSelection() {
        // Hides the picker once the number of distinct clicked segments reaches the segment count
        // of the current precision, so a finer precision needs clicks in more segments.
        if (selectedPrecisions.size() == timePicker.getPrecision().getSegments()) {
            timePicker.hide();
        }
    }

    public String getUserAgentStylesheet() {
        return TimePicker.class.getResource(USER_AGENT_STYLESHEET).toExternalForm();
    }

    private class TimeCellEventHandler implements EventHandler<MouseEvent> {
        final ObjectProperty<TimeCell> lastFocusedTimeCell;
        final TimePicker.Precision cellPrecision;

        public TimeCellEventHandler(ObjectProperty<TimeCell> lastFocusedTimeCell, TimePicker.Precision cellPrecision) {
            this.lastFocusedTimeCell = lastFocusedTimeCell;
            this.cellPrecision = cellPrecision;
        }

        @Override
        public void handle(MouseEvent event) {
            if (event.getButton() != MouseButton.PRIMARY) return;

            TimeCell timeCell = (TimeCell) event.getSource();
            lastFocusedTimeCell.set(timeCell);

            updateTimePickerValue();
            selectedPrecisions.add(cellPrecision);
            hidePopupOnCompletedSelection();
        }
    }

}
