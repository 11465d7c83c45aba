/*
 * Opens a calculator starting from the given text, using "0" when the text is null or empty. Key
 * presses and typed characters on the scene are forwarded to the controller. OK returns the
 * controller's number; Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.CalculatorDialogController;
import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

public class CalculatorDialog extends DialogFXMLBase<Number, CalculatorDialogController> {
    public CalculatorDialog(String title, String text) {
        super("/views/calculator.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/icons8-calculator-16.png");

        setTitle(title);
        getController().setValue(StringUtils.isEmpty(text) ? "0" : text);

        // Scene filters see keys before the focused control, so the calculator gets input wherever
        // focus is. The events are not consumed.
        getDialogPane().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> getController().onKeyPressed(event.getCode()));
        getDialogPane().getScene().addEventFilter(KeyEvent.KEY_TYPED, event -> getController().onKeyTyped(event.getCharacter()));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> param == ButtonType.OK ? getController().getResultNumber() : null);
    }
}
