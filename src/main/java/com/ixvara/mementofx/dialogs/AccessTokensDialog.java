/*
 * Shows the access-token view with a left-aligned generate button and Close. The generate button
 * calls the controller's generateToken and is disabled while the controller's generate-token
 * service runs.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AccessTokensController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class AccessTokensDialog extends DialogFXMLBase<ButtonType, AccessTokensController> {
    public AccessTokensDialog() {
        super("/views/access_tokens.fxml");
        setTitle(CommonStrings.getString("tokens"));
        UIUtils.setDialogIcon(this, "/images/toolbar/key-30.png");

        ButtonType generateTokenButton = new ButtonType(CommonStrings.getString("tokens.generate"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(generateTokenButton, ButtonType.CLOSE);

        Node generateTokenButtonNode = getDialogPane().lookupButton(generateTokenButton);
        // The filter consumes the ACTION event so pressing generate runs the controller without
        // closing the dialog, as a dialog button otherwise would.
        generateTokenButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().generateToken();
            event.consume();
        });
        // Binding to the service's running state stops a second generation from starting before
        // the first one finishes.
        generateTokenButtonNode.disableProperty().bind(getController().getGenerateTokenService().runningProperty());
    }
}
