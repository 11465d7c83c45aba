/*
 * Asks for a library password and lets the controller check it against the target hash before OK
 * may close the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EnterLibraryPassDialogController;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class EnterLibraryPassDialog extends DialogFXMLBase<String, EnterLibraryPassDialogController> {

    public EnterLibraryPassDialog(String targetHash){
        super("/views/enter_library_pass_dialog.fxml");

        getController().setTargetHash(targetHash);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            // A failed check consumes the action, so the dialog stays open for another try and the
            // converter sees OK only after a passing check.
            if(getController().checkPass() == false){
                event.consume();
            }
        });

        setResultConverter(param -> {
            if(param == ButtonType.OK){
                return getController().getPass();
            }
            return null;
        });
    }
}
