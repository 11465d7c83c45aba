/*
 * Lets a field type add its own panes of properties to the field editor. Each pane has a title key
 * and a node built for the template, and further panes are chained through nextFieldPropertiesEx.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * An extra pane of field properties, shown after the property sheet.
 */
public interface IFieldPropertiesEx {

    /**
     * String key of the pane title.
     */
    String getPropertiesExTitle();

    Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter controller);

    /**
     * The next extra pane, or null when there is none. It must return the same object on every
     * call.
     */
    default IFieldPropertiesEx nextFieldPropertiesEx() {
        return null;
    }

    /**
     * True by default, so a pane starts expanded unless an implementation overrides this.
     */
    default boolean isExpandedExNode() {
        return true;
    }
}
