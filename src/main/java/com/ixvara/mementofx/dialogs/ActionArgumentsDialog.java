/*
 * Collects a trigger's arguments. It builds an empty entry from the argument templates for the
 * library and hands it to the controller, under the trigger's name. OK returns the controller's
 * argument fields; Cancel returns null, so showAndWait is empty.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.controllers.ActionArgumentsDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;

public class ActionArgumentsDialog extends DialogFXMLBase<Collection<EntryField>, ActionArgumentsDialogController> {

    public ActionArgumentsDialog(LocalLibrary library, Trigger trigger, List<FieldTemplate> arguments) {
        super("/views/action_arguments_dialog.fxml");
        setTitle(trigger.getName());
        // The entry gets one field per argument template and is tied to the library's uuid.
        Entry entry = Entry.createEmpty(arguments, library.getUuid());

        getController().init(library, entry);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> param == ButtonType.OK ? getController().getArguments() : null);
    }

}
