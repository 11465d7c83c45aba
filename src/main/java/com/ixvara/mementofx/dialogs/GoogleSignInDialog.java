/*
 * Runs a sign-in flow in a resizable dialog that has only a Cancel button. The controller reports
 * a credential through the init0 callback, which sets it as the result and closes the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.GoogleSignInDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class GoogleSignInDialog extends DialogFXMLBase<GoogleSignInDialogController.GoogleSignInCredential, GoogleSignInDialogController> {

    public GoogleSignInDialog(){
        super("/views/google_sign_in_dialog.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/google-16.png");
        setTitle(CommonStrings.getString("google_sign_in"));
        setResizable(true);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);

        getController().init0(credential -> {
            setResult(credential);
            close();
        });

        // Every button converts to null, so Cancel yields no credential.
        setResultConverter(param -> null);
    }
}
