/*
 * Gives parsers and exporters default options and an options editor by delegating to their
 * formatter, when they return one.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Something (a parser or an exporter) whose text form may be tuned through a formatter. Without a
 * formatter there are no options: the defaults are null and no options node is shown.
 */
public interface IFormatted<T extends IFieldFormatter.IFieldFormatterOptions> {

    /**
     * Overriding this is the only step an implementer needs to get both the defaults and an
     * editor.
     */
    default IFieldFormatter getFieldFormatter() {
        return null;
    }

    @SuppressWarnings("unchecked")
    default T getDefaultParserOptions() {
        IFieldFormatter formatter = getFieldFormatter();
        // The raw formatter type makes this cast unchecked, so the formatter must produce options
        // of the type T the implementer declares.
        return formatter != null ? (T) formatter.getDefaultFormatterOptions() : null;
    }

    @SuppressWarnings("unchecked")
    default Node createParserOptionsNode(SimpleObjectProperty<T> options, CSVDialogControllerBase controller) {
        IFieldFormatter formatter = getFieldFormatter();
        return formatter != null ? formatter.createFormatterOptionsNode(options, controller) : null;
    }
}
