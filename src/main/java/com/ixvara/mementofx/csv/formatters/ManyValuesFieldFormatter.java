/*
 * Builds the delimiter editor for a column holding several values in the CSV dialog and supplies
 * its default. The editor is always a label and a narrow text field, with the same label text as
 * the choice delimiter. Each edit replaces the shared options property with a new options object
 * holding the typed text.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ManyValuesFieldFormatter implements IFieldFormatter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<ManyValuesFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        TextField textField = new TextField(options.get().divider);
        textField.setPrefWidth(50);
        // No checks are made: whatever is typed, even nothing, becomes the divider.
        textField.textProperty().addListener((observable, oldValue, newValue) -> options.set(new ManyValuesFieldFormatterOptions(newValue)));
        HBox hbox = new HBox(10, new Label(CommonStrings.getString("parser.choice_delimiter")), textField);
        hbox.setAlignment(Pos.CENTER_LEFT);
        return hbox;
    }

    @Override
    public ManyValuesFieldFormatterOptions getDefaultFormatterOptions() {
        // A comma, the same default delimiter the choice formatter uses.
        return new ManyValuesFieldFormatterOptions(",");
    }

    public static class ManyValuesFieldFormatterOptions implements IFieldFormatter.IFieldFormatterOptions {
        public String divider;

        public ManyValuesFieldFormatterOptions(String divider) {
            this.divider = divider;
        }
    }
}
