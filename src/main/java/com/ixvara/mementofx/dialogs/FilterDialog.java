/*
 * Edits a library filter against the library's fields, passing both to the controller. OK returns
 * the controller's result and any other button returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.FilterDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

public class FilterDialog extends DialogFXMLBase<LibraryFilter, FilterDialogController> {

    public FilterDialog(LibraryFilter filter, Map<String, FieldTemplate> fields){
        super("/views/library_filter_dialog.fxml");
        UIUtils.setDialogIcon(this, "/images/toolbar/filled-filter-16.png");

        getController().setFilter(filter, fields);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setTitle(CommonStrings.getString("filter"));

        // Cancel or closing the window gives null, which lets callers tell a dismissed dialog from
        // an edited filter.
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getResult() : null);
    }
}
