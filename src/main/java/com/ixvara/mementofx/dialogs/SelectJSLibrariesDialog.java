/*
 * Chooses JavaScript libraries for a trigger, starting from the given selection. OK returns the
 * controller's selected library list, and Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectJSLibrariesController;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

public class SelectJSLibrariesDialog  extends DialogFXMLBase<List<String>, SelectJSLibrariesController> {

    public SelectJSLibrariesDialog(List<String> selected) {
        super("/views/select_js_libraries_dialog.fxml");
        setTitle(CommonStrings.getString("trigger.js_libraries"));

        // The incoming list seeds the controller's starting selection before the buttons are
        // added.
        getController().init(selected);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getSelectedLibraries() : null;
        });

    }
}
