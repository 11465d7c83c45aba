/*
 * Edits one aggregation item over the given templates, starting from the passed item. OK is
 * disabled while disableSaveProperty is true and returns the controller's item; Cancel gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.controllers.AggrItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;

import javafx.scene.control.ButtonType;

public class AggrItemDialog extends DialogFXMLBase<AggrBuilder.FieldAggrItem, AggrItemDialogController> {

    public AggrItemDialog(List<FieldTemplate> templates, AggrBuilder.FieldAggrItem item) {
        super("/views/aggr_item_dialog.fxml");
        getController().init(templates, item);

        UIUtils.setDialogIcon(this, "/images/toolbar/Sigma-16.png");

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(getController().disableSaveProperty());

        setResultConverter(param -> param == ButtonType.OK ? getController().getAggrItem() : null);
    }

}
