/*
 * Picks map locations in an FXML-backed dialog: OK returns the controller's selection as a list of
 * new MapObject values built from each item's position and title, and Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LocationDialogController;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;

public class LocationDialog extends DialogFXMLBase<List<MapFieldController.MapObject>, LocationDialogController> {

    public LocationDialog() {
        super("/views/location_dialog.fxml");

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

        // Binding to isEmpty keeps OK disabled while nothing is selected, so OK cannot be pressed
        // with an empty selection.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.isEmpty(getController().getSelected()));

        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getSelected().stream()
                    .map(m -> new MapFieldController.MapObject(
                            m.getPosition(), m.getTitle()))
                    .collect(Collectors.toList()) : null;
        });

        // Runs on every hide, whichever button closed the dialog, so the map's camera position is
        // stored either way.
        setOnHidden(event -> getController().saveDefaultCameraPosition());
    }
}
