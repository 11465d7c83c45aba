/*
 * Adds an autofill rule for a source. The controller is given the source, rules, field templates
 * and directKeyInput flag. On OK the dialog returns the controller's string–integer pair;
 * otherwise it returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.controllers.AddAutofillSourceFieldDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialog extends DialogFXMLBase<Pair<String, Integer>, AddAutofillSourceFieldDialogController> {
    public AddAutofillSourceFieldDialog(DesktopAutoFillSourceBase source,
                                        AutofillRules rules,
                                        List<FieldTemplate> templates,
                                        boolean directKeyInput) {
        super("/views/add_autofill_source_field_dialog.fxml");
        getController().init(source, rules, templates, directKeyInput);
        setTitle(CommonStrings.getString("autofill.add_rule"));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(param -> param == ButtonType.OK ? getController().getResult() : null);

        // OK stays disabled while the controller's binding is true, so the converter only reads a
        // result once that binding allows it.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableBinding());
    }
}
