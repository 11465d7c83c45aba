/*
 * Builds the date and time format pickers for a date column in the CSV dialog and supplies default
 * patterns. The constructor flags decide which of the two choice boxes appear. Each box starts on
 * the pattern held in the shared options property. On change, it replaces that property with a new
 * options object that keeps the other pattern from the current value.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class DateFieldFormatter implements IFieldFormatter<DateFieldFormatter.DateFieldFormatterOptions> {
    /**
     * Date patterns in the order the picker lists them; the default dd.MM.yyyy is among them, so a
     * fresh column starts on a listed entry.
     */
    private ObservableList<String> dateFormats = FXCollections.observableArrayList("dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd.MM.yyyy", "MM.dd.yyyy", "yyyyMMdd");
    /**
     * Time patterns offered when the time picker is shown; the default HH:mm is the first.
     */
    private ObservableList<String> timeFormats = FXCollections.observableArrayList("HH:mm", "HH:mm:ss");
    private boolean includeTimeFormat;
    private boolean includeDateFormat;

    /**
     * Example: (true, false) shows only the date picker, and (false, false) yields an empty row
     * with no pickers.
     */
    public DateFieldFormatter(boolean includeDateFormat, boolean includeTimeFormat) {
        this.includeTimeFormat = includeTimeFormat;
        this.includeDateFormat = includeDateFormat;
    }

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<DateFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        HBox hbox = new HBox(5);
        hbox.setAlignment(Pos.CENTER_LEFT);
        if (includeDateFormat) {
            ChoiceBox<String> dateFormatsChoice = new ChoiceBox(dateFormats);
            // Preselects by value the pattern currently stored in the options.
            dateFormatsChoice.getSelectionModel().select(options.get().format);
            // A cleared selection stores null in the property rather than an options object; a new
            // pick keeps the time pattern from the current options.
            dateFormatsChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> options.set(newValue != null ? new DateFieldFormatterOptions(newValue, options.get().timeFormat) : null));
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.date_format")), dateFormatsChoice);
        }
        if (includeTimeFormat) {
            ChoiceBox<String> timeFormatsChoice = new ChoiceBox(timeFormats);
            timeFormatsChoice.getSelectionModel().select(options.get().timeFormat);
            // Mirrors the date listener: a new pick keeps the current date pattern, and a cleared
            // selection stores null.
            timeFormatsChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> options.set(newValue != null ? new DateFieldFormatterOptions(options.get().format, newValue) : null));
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.time_format")), timeFormatsChoice);
        }
        return hbox;
    }

    @Override
    public DateFieldFormatterOptions getDefaultFormatterOptions() {
        // Defaults used until the user picks: day.month.year for the date and 24-hour
        // hours:minutes for the time.
        return new DateFieldFormatterOptions("dd.MM.yyyy", "HH:mm");
    }

    public static class DateFieldFormatterOptions implements IFieldFormatter.IFieldFormatterOptions {
        public String format;
        public String timeFormat;

        public DateFieldFormatterOptions(String format, String timeFormat) {
            this.format = format;
            this.timeFormat = timeFormat;
        }
    }
}
