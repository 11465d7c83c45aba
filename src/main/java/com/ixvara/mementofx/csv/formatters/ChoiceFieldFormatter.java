/*
 * Builds the options editor for a choice column in the CSV dialog and supplies its default
 * options. In multi mode the editor is a label plus a narrow delimiter text field. Otherwise it is
 * an empty row. Each delimiter edit replaces the shared options property with a new options object
 * instead of changing the old one.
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

public class ChoiceFieldFormatter implements IFieldFormatter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    /**
     * Set once at construction; only when true does the editor offer a delimiter field.
     */
    private boolean multi;

    public ChoiceFieldFormatter( boolean multi) {
        this.multi = multi;
    }

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<ChoiceFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        HBox hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);
        if (multi) {
            TextField textField = new TextField(options.get().divider);
            textField.setPrefWidth(50);
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.choice_delimiter")), textField);
            // Reads createNewValues from the current options on every keystroke, so that flag
            // survives delimiter edits; no control here changes it.
            textField.textProperty().addListener((observable, oldValue, newValue) -> options.set(new ChoiceFieldFormatterOptions(newValue, options.get().createNewValues)));
        }
        return hbox;
    }

    @Override
    public ChoiceFieldFormatterOptions getDefaultFormatterOptions() {
        // Defaults to a comma delimiter with createNewValues turned on.
        return new ChoiceFieldFormatterOptions(",", true);
    }

    public static class ChoiceFieldFormatterOptions implements IFieldFormatter.IFieldFormatterOptions {
        public String divider;
        public boolean createNewValues;

        public ChoiceFieldFormatterOptions(String divider, boolean createNewValues) {
            this.divider = divider;
            this.createNewValues = createNewValues;
        }
    }
}
