/*
 * Edits one script argument in an application-modal dialog, with the controller seeded from the
 * given template. On OK the result is whatever the controller's getArgument returns, and Cancel
 * gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditScriptArgumentDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public class EditScriptArgumentDialog extends DialogFXMLBase<FieldTemplate, EditScriptArgumentDialogController> {

    public EditScriptArgumentDialog(FieldTemplate argument){
        super("/views/edit_script_argument_dialog.fxml");
        initModality(Modality.APPLICATION_MODAL);

        getController().init(argument);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(param -> {
            if(param == ButtonType.OK){
                return getController().getArgument();
            }
            return null;
        });
    }
}
