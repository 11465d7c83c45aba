/*
 * Shows the change-password form loaded from FXML and runs the controller's change service when OK
 * is pressed. The dialog stays open until that service succeeds, and a failure is handed back to
 * the controller to display.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.controllers.ChangePasswordDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class ChangePasswordDialog extends DialogFXMLBase<Void, ChangePasswordDialogController> {

    public ChangePasswordDialog(){
        super("/views/change_password_dialog.fxml");
        setTitle(CommonStrings.getString("account.change_password"));
        UIUtils.setDialogIcon(this, "/images/toolbar/key-30.png");

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Service<MementoResultBase> changeTask = getController().getChangeTask();
        // Binding to the running property stops a second press from restarting the service while a
        // change is in progress.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(changeTask.runningProperty());

        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            // Consuming the action keeps OK from closing the dialog; only the succeeded handler
            // closes it.
            getController().change();
            event.consume();
        });

        changeTask.setOnSucceeded(event -> close());
        changeTask.setOnFailed(event -> getController().showError(changeTask.getException()));
    }
}
