/*
 * Picks a calculation function from a tree and returns it as a String. OK returns the selected
 * function's title, and a double-click on a selected function sets the result and closes at once.
 * OK is disabled while no function is selected.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PutCalcFunctionDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;

public class PutCalcFunctionDialog extends DialogFXMLBase<String, PutCalcFunctionDialogController> {

    public PutCalcFunctionDialog() {
        super("/views/put_calc_function_dialog.fxml");
        setTitle(CommonStrings.getString("functions"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getSelectedFunctionTitle() : null;
        });

        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.not(getController().isSelectedFunction()));
        getController().functionsTree.setOnMouseClicked(event -> {
            // The null check ignores double-clicks when nothing is selected. This path returns
            // toString() of the selected function, while the OK path uses
            // getSelectedFunctionTitle().
            if (event.getClickCount() == 2 && getController().getSelectedFunction() != null) {
                setResult(getController().getSelectedFunction().toString());
                close();
            }
        });
    }
}
