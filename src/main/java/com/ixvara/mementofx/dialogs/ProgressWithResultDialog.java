/*
 * Tracks a Worker: the dialog title follows the worker's title, the controller receives the worker
 * in init, and Close is enabled only while the worker is not running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ProgressWithResultDialogController;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

public class ProgressWithResultDialog extends DialogFXMLBase<ButtonType, ProgressWithResultDialogController>{

    public ProgressWithResultDialog(Worker<?> task) {
        super("/views/progress_with_result_dialog.fxml");
        // Because the title is bound, it cannot be set directly afterwards.
        titleProperty().bind(task.titleProperty());

        getController().init(task);

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(task.runningProperty());
    }

}
