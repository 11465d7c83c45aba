/*
 * Exposes a progress bar and a log text area as properties for a task to drive, and keeps the log
 * scrolled to its end.
 */
package com.ixvara.mementofx.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class ProgressLoggedDialogController extends VBox implements Initializable {
    public ProgressBar progress;
    public TextArea text;

    public DoubleProperty progressProperty() {
        return progress.progressProperty();
    }

    public StringProperty textProperty() {
        return text.textProperty();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        text.textProperty().addListener((observable, oldValue, newValue) -> {
            // Deferred so the caret moves after the text area has applied the new text; placing
            // the caret at the end and deselecting scrolls to the latest line.
            Platform.runLater(() -> {
                text.selectPositionCaret(text.getLength());
                text.deselect();
            });
        });
    }
}
