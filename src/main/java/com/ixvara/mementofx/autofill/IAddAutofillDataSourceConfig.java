package com.ixvara.mementofx.autofill;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

/**
 * Extra settings a source asks for when it is added to a field.
 */
public interface IAddAutofillDataSourceConfig {
    /**
     * The settings form. It may bind disableProperty to keep the add button disabled while its
     * input is incomplete.
     */
    Node createConfigNode(SimpleBooleanProperty disableProperty);

    /**
     * The source options read from the form made by createConfigNode.
     */
    String getOptionsJson(Node configNode);
}
