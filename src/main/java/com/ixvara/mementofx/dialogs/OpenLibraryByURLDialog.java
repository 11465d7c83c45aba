/*
 * Looks up a library by URL. Pressing OK runs the controller's search instead of closing, and the
 * callback passed to init later sets the found descriptor as the result and closes the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.OpenLibraryByURLDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class OpenLibraryByURLDialog extends DialogFXMLBase<LibraryDescriptor3, OpenLibraryByURLDialogController> {

    public OpenLibraryByURLDialog() {
        super("/views/open_library_by_url.fxml");
        setTitle(CommonStrings.getString("library.open_by_url"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the OK action keeps the dialog open while the search runs, so closing with a
        // result happens only through the init callback.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            getController().search();
            ae.consume();
        });

        okButton.disableProperty().bind(getController().getDisableOK());

        getController().init(descriptor3 -> {
            setResult(descriptor3);
            close();
        });

        // Returns null for every button, so Cancel and window close give no descriptor.
        setResultConverter((dialogButton) -> {
            return null;
        });
    }
}
