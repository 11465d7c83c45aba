/*
 * Creates one dependency item for a template from the list of templates. On OK the dialog returns
 * the controller's item; Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AddDependItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;

import javafx.scene.control.ButtonType;

public class AddDependItemDialog extends DialogFXMLBase<FieldDependOptions.FieldDependOptionItem, AddDependItemDialogController> {

    public AddDependItemDialog(FieldTemplate template, Collection<FieldTemplate> templates) {
        super("/views/add_depend_item_dialog.fxml");
        setTitle(CommonStrings.getString("depends.add"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> param == ButtonType.OK ? getController().getDependItem() : null);

        // getDisableBinding is called before init here, so the binding it returns must exist
        // before the controller is initialised.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableBinding());

        getController().init(template, templates);
    }
}
