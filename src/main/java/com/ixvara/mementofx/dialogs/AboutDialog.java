/*
 * Builds the About dialog from its view file, with a localized title and Close as its only button.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class AboutDialog extends DialogFXMLBase<ButtonType, AboutDialogController> {

    public AboutDialog() {
        super("/views/about_dialog.fxml");
        setTitle(CommonStrings.getString("about"));
        // Replaces whatever buttons the dialog had with Close alone.
        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
    }
}
