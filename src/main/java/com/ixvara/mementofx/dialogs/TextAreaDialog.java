/*
 * Asks for multi-line text in a resizable dialog, prefilled with the given value.
 */
package com.ixvara.mementofx.dialogs;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public class TextAreaDialog extends DialogFXMLBase<String, TextAreaDialog.TextAreaDialogController> {

    public static class TextAreaDialogController extends BorderPane {
        @FXML
        TextArea textArea;
    }

    public TextAreaDialog(String defaultValue) {
        super("/views/textarea_dialog.fxml");
        setResizable(true);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

        getController().textArea.setText(defaultValue);
        // Puts the caret in the text area so typing can start without clicking.
        getController().textArea.requestFocus();
        // OK returns the edited text; Cancel or closing the window gives null.
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().textArea.getText() : null);
    }

}
