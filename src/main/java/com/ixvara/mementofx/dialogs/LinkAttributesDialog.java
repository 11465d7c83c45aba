/*
 * Edits the attribute fields for a link in the given library, with the controller initialised from
 * the library and the fields. OK returns the controller's collection of attributes, and any other
 * button returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LinkAttributesDialogController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;

public class LinkAttributesDialog extends DialogFXMLBase<Collection<EntryField>, LinkAttributesDialogController> {

    public LinkAttributesDialog(LocalLibrary library, List<EntryField> attrFields){
        super("/views/link_attributes_dialog.fxml");

        getController().init(library, attrFields);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(buttonType -> {
            if(buttonType == ButtonType.OK){
                return getController().getAttributes();
            }
            return null;
        });

        // OK stays disabled while the controller's save-disabled binding is true.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().createSaveButtonDisabled());
    }
}
