/*
 * Pairs a type of CSV options with a default value and an editor node; parsers and exporters reach
 * it through IFormatted.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Options of how a field's value is written to or read from CSV text, with the editor shown for
 * them in the CSV dialogs.
 */
public interface IFieldFormatter<T extends IFieldFormatter.IFieldFormatterOptions> {

    /**
     * The node edits the options by setting a new value into the property.
     */
    Node createFormatterOptionsNode(SimpleObjectProperty<T> options, CSVDialogControllerBase controller);

    T getDefaultFormatterOptions();

    /**
     * An empty marker type that each formatter's options implement.
     */
    interface IFieldFormatterOptions {
    }
}
