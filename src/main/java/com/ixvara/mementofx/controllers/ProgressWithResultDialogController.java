/*
 * Mirrors a Worker in a small status row: a spinner while it runs, an OK or fail image when it
 * ends, and its message text. init binds all of these to the given worker.
 */
package com.ixvara.mementofx.controllers;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ProgressWithResultDialogController extends HBox {
    public ImageView okImage;
    public ImageView failImage;
    public ProgressIndicator progress;
    public Label message;

    public void init(Worker<?> worker) {
        // Once an exception is set, its localized message replaces the worker's message.
        message.textProperty().bind(Bindings.createStringBinding(
                () -> worker.getException() != null ? worker.getException().getLocalizedMessage() : worker.getMessage() ,
                worker.messageProperty(), worker.exceptionProperty()
        ));

        progress.visibleProperty().bind(worker.runningProperty());
        progress.managedProperty().bind(progress.visibleProperty());
        // For each icon, managed follows visible, so only the icon that is shown takes space in
        // the row.
        failImage.managedProperty().bind(failImage.visibleProperty());
        okImage.managedProperty().bind(okImage.visibleProperty());
        okImage.visibleProperty().bind(worker.stateProperty().isEqualTo(Worker.State.SUCCEEDED));
        failImage.visibleProperty().bind(worker.stateProperty().isEqualTo(Worker.State.FAILED));
    }
}
