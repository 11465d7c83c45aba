/*
 * Edits proxy settings in an FXML dialog. OK returns the MementoClientSettings from the
 * controller, and Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.controllers.ProxySettingsDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class ProxySettingsDialog extends DialogFXMLBase<MementoClientSettings, ProxySettingsDialogController> {

    public ProxySettingsDialog() {
        super("/views/proxy_settings_dialog.fxml");

        setTitle(CommonStrings.getString("settings"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // Settings are read from the controller only on OK, so callers get nothing to apply after
        // Cancel.
        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getMementoClientSettings() : null;
        });
    }
}
