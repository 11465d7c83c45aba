/*
 * Shows a resizable dialog with only a Close button for testing an autofill script against the
 * library given by uuid. The controller receives the rules and uuid at construction, and its log
 * handler is removed once the dialog is hidden.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.controllers.TestScriptDataSourceDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class TestScriptDataSourceDialog extends DialogFXMLBase<Void, TestScriptDataSourceDialogController> {
    public TestScriptDataSourceDialog(AutofillRules rules, String libUUID) {
        super("/views/test_script_data_source_dialog.fxml");

        setTitle(CommonStrings.getString("autofill.script.test"));
        setResizable(true);

        getController().init(rules, libUUID);

        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        setOnHidden(event -> getController().removeLogHandler());
    }
}
