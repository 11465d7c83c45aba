/*
 * Edits the validation rule for one field template, with the controller filled from the given rule
 * and template. Cancel, OK and a left-aligned Delete button map to three distinct results.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ValidationDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class ValidationDialog extends DialogFXMLBase<FieldValidationRule, ValidationDialogController> {

    public ValidationDialog(FieldValidationRule rule, FieldTemplate template){
        super("/views/field_validation_dialog.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/filled-filter-16.png");

        getController().init(rule, template);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        ButtonType clearValidation = new ButtonType(CommonStrings.getString("delete"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(clearValidation);

        setTitle(CommonStrings.getString("validation.dialog.title"));

        // OK returns the controller's edited rule, Delete returns a new empty FieldValidationRule
        // so the caller can clear validation, and Cancel or closing returns null.
        setResultConverter(dialogButton -> (dialogButton == ButtonType.OK) ? getController().getResult() :
                (dialogButton == clearValidation ? new FieldValidationRule() : null));
    }

}
