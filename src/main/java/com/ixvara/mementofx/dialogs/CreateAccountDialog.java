/*
 * Hosts the registration form, where pressing the register button asks the controller to register.
 * The dialog closes with a pair of strings as its result only when the controller calls back with
 * that pair.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CreateAccountDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.Callback;
import javafx.util.Pair;

public class CreateAccountDialog extends DialogFXMLBase<Pair<String, String>, CreateAccountDialogController> {

    public CreateAccountDialog(){
        super("/views/create_account_dialog.fxml");
        setTitle(CommonStrings.getString("register"));

        // The callback sets the result itself and reports a feature event through the app before
        // closing.
        getController().setRegisterCallback(authPair -> {
            setResult(authPair);
            MementoApp.app.gaEventHit("feature", "register", "email");
            close();
        });

        ButtonType registerButton = new ButtonType(CommonStrings.getString("register.button"), ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, registerButton);
        getDialogPane().lookupButton(registerButton).disableProperty().bind(getController().getDisableOK());

        // The filter consumes the click so the dialog stays open while registration runs; the
        // button is disabled whenever the controller's disable flag is set.
        getDialogPane().lookupButton(registerButton).addEventFilter(ActionEvent.ACTION, event -> {
            getController().register();
            event.consume();
        });

        // Any button press converts to null, so Cancel gives no result; only the register callback
        // supplies a real pair.
        setResultConverter(new Callback<ButtonType, Pair<String, String>>() {
            @Override
            public Pair<String, String> call(ButtonType param) {
                return null;
            }
        });
    }

    /**
     * Returns this so the flag can be set while building the dialog in one expression.
     */
    public CreateAccountDialog setSlave(boolean isSlave){
        getController().setSlave(isSlave);
        return this;
    }
}
