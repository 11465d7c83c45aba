/*
 * Requests a password reset. The first OK press asks the controller to send the request and keeps
 * the dialog open. Once the controller reports the request was sent, OK closes the dialog. The
 * controller's flag disables OK.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ResetPasswordDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class ResetPasswordDialog extends DialogFXMLBase<Void, ResetPasswordDialogController> {

    public ResetPasswordDialog() {
        super("/views/reset_password_dialog.fxml");
        setTitle(CommonStrings.getString("lost_password.dialog.title"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());
        // Consuming the event only before sending gives OK two roles: it submits first, then
        // closes.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, ae -> {
            if (!getController().isSended()) {
                getController().send();
                ae.consume();
            }
        });
    }
}
