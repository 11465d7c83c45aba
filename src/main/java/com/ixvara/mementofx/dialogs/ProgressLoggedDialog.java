/*
 * Shows a running Worker's progress and message through controller properties bound to the worker.
 * Close stays disabled while the worker runs, and the dialog's result type is Void.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ProgressLoggedDialogController;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

public class ProgressLoggedDialog extends DialogFXMLBase<Void, ProgressLoggedDialogController>{

    public ProgressLoggedDialog(Worker<?> task) {
        super("/views/progress_logged_dialog.fxml");

        getController().progressProperty().bind(task.progressProperty());
        getController().textProperty().bind(task.messageProperty());

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        // Close becomes enabled once the worker stops running, whether it succeeded, failed or was
        // cancelled.
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(task.runningProperty());
    }
}
