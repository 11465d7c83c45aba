/*
 * Collects the details for sharing a template to a catalog, seeded with the given title, icon and
 * JSON body. OK returns the controller's ShareTemplateItem, and Cancel returns null. OK follows
 * the controller's disable flag.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class ShareTemplateDialog extends DialogFXMLBase<ShareTemplateController.ShareTemplateItem, ShareTemplateController> {

    public ShareTemplateDialog(String title, String icon, String jsonBody) {
        super("/views/share_template_to_catalog.fxml");
        setTitle(CommonStrings.getString("template.share"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // The binding is made before init, so any change init makes to the flag already shows on
        // the OK button.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());

        getController().init(title, icon, jsonBody);

        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getTemplateItem() : null;
        });
    }
}
