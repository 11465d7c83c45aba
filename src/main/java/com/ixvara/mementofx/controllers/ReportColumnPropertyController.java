/*
 * Fills a panel for one report column: the title from the field template, a property sheet with
 * the items built by the column properties object, and a delete button wired to the caller's
 * handler.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class ReportColumnPropertyController extends VBox {
    public Label         columnTitle;
    public PropertySheet columnProperties;
    public Button deleteButton;

    public void init(FieldTemplate fieldTemplate, ColumnPropertiesBase properties, EventHandler<ActionEvent> deleteCallback) {
        columnTitle.setText(fieldTemplate.getTitle());
        // Items are appended, so a second init call would duplicate the sheet rows.
        columnProperties.getItems().addAll(properties.createPropertySheetItems());
        deleteButton.setOnAction(deleteCallback);
    }
}
